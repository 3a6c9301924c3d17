package com.caldavia.brasanor.api.listener;

/**
 * Callback interface; failure and success each carry a message code string.
 */
public interface CaldaViaBrasaNorListener {

    public void onBegin();

    public void onFailure(String msgCode);

    public void onSuccess(String msgCode);

    public void onFinish();
}
