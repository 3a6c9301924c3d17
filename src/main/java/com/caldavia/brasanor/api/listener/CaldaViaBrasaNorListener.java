package com.caldavia.brasanor.api.listener;

/**
 * Callback interface; failure carries a message code string, success the JSON reply text.
 */
public interface CaldaViaBrasaNorListener {

    public void onBegin();

    public void onFailure(String msgCode);

    public void onSuccess(String result);

    public void onFinish();
}
