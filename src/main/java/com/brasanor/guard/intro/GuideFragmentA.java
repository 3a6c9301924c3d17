package com.brasanor.guard.intro;

/**
 * First introduction page: the phone as the customer's authentication device.
 */
public class GuideFragmentA extends GuidePage {

    @Override
    public void initView() {
        setContent("綁定您的手機", "將這支手機綁定為您的認證裝置，交易時由手機為您產生一次性驗證碼，不必再另外攜帶載具。");
    }
}
