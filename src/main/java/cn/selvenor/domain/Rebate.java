/*
 * Carries one settlement or transaction record as strings, including bank and account-holder
 * details. getBankcardnumber and getTruename mask their values for display, while
 * getRealcardnumber and getRealName return the stored values unmasked.
 */
package cn.selvenor.domain;

import java.io.Serializable;

public class Rebate implements Serializable{
	private static final long serialVersionUID = -3979265616278794855L;
	private String amount;// 结算金额
	private String events;// 交易事件
	private String addtime;// 交易时间
	private String recommenduser;// 推荐人
	private String exchangeamount;// 交易金额
	private String exchangetype;// 交易类型
	private String bankname;// 银行名称
	private String bankcardnumber;// 银行卡号
	private String bankaddress;// 开户城市
	private String truename;// 开户人姓名
	private String state;
	private String remark;

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getEvents() {
		return events;
	}

	public void setEvents(String events) {
		this.events = events;
	}

	public String getAddtime() {
		return addtime;
	}

	public void setAddtime(String addtime) {
		this.addtime = addtime;
	}

	public String getRecommenduser() {
		return recommenduser;
	}

	public void setRecommenduser(String recommenduser) {
		this.recommenduser = recommenduser;
	}

	public String getExchangeamount() {
		return exchangeamount;
	}

	public void setExchangeamount(String exchangeamount) {
		this.exchangeamount = exchangeamount;
	}

	public String getExchangetype() {
		return exchangetype;
	}

	public void setExchangetype(String exchangetype) {
		this.exchangetype = exchangetype;
	}

	public String getBankname() {
		return bankname;
	}

	public void setBankname(String bankname) {
		this.bankname = bankname;
	}

	// 只显示卡号后四位，其余用*代替
	public String getBankcardnumber() {
		// Keeps the last four characters and replaces each earlier one with * through the regex .,
		// so 6222001234 becomes ******1234. Values of four characters or fewer come back
		// unchanged.
		if(bankcardnumber.length()>=4){
			String bank = bankcardnumber.substring(0, bankcardnumber.length()-4);
			bank = bank.replaceAll(".", "*");
			return bank + bankcardnumber.substring(bankcardnumber.length()-4,bankcardnumber.length());
		}
		
		return bankcardnumber;
	}

	public void setBankcardnumber(String bankcardnumber) {
		this.bankcardnumber = bankcardnumber;
	}

	public String getBankaddress() {
		return bankaddress;
	}

	public void setBankaddress(String bankaddress) {
		this.bankaddress = bankaddress;
	}

	// 姓名首字用*代替
	public String getTruename() {
		// Masks only the first character, so ab becomes *b; a one-character name is returned as
		// is.
		if(truename.length()>=2){
			String name = truename.substring(0, 1);
			name = name.replaceAll(".", "*");
			return name + truename.substring(1);
		}
		return truename;
	}
	/**
	 * getRealName and getRealcardnumber are the unmasked counterparts of getTruename and
	 * getBankcardnumber.
	 */
	public String getRealName() {
		return truename;
	}

	public String getRealcardnumber() {
		return bankcardnumber;
	}

	public void setTruename(String truename) {
		this.truename = truename;
	}

	public String getState() {
		return state;
	}
 
	public void setState(String state) {
		this.state = state;
	} 
	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}


}
