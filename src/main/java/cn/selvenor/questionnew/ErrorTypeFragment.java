/*
 * A fragment that holds no state and takes no arguments; its view is just the inflated error-type
 * layout. newInstance returns a bare instance, and because the layout is inflated with a null
 * parent, none of the container's layout params are applied.
 */
package cn.selvenor.questionnew;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.selvenor.R;

/**
 * 错误类型
 */

public class ErrorTypeFragment extends BaseQuestionFragment {

    public static ErrorTypeFragment newInstance() {
        ErrorTypeFragment fragment = new ErrorTypeFragment();

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View errorTypeLayout = inflater.inflate(R.layout.fragment_errortype_questionnew, null);

        return errorTypeLayout;
    }

}
