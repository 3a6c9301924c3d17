package com.brasanor.guard.intro;

/**
 * Second introduction page: approving transactions on the phone.
 */
public class GuideFragmentB extends GuidePage {

    @Override
    public void initView() {
        setContent("即時確認交易", "有待驗證的交易時，您會收到推播通知，可在手機上查看交易明細，並核准或取消該筆交易。");
    }
}
