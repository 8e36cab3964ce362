// Stand-in for the Tencent IM SDK (TIM*, not served by any registry): a small in-process chat service. Login,
// groups, conversations and messages live in this process only; nothing goes over the network.
package com.tencent;

public enum TIMGroupSystemElemType {
	TIM_GROUP_SYSTEM_ADD_GROUP_ACCEPT_TYPE,
	TIM_GROUP_SYSTEM_INVITED_TO_GROUP_TYPE,
	TIM_GROUP_SYSTEM_KICK_OFF_FROM_GROUP_TYPE,
	TIM_GROUP_SYSTEM_QUIT_GROUP_TYPE
}
