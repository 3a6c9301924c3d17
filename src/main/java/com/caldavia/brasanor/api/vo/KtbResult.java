/*
 * Holds one parsed reply: a return code and message, device and signup details, a transaction
 * status, data text and a list of KtbTxn entries. Every field is a plain String or list with no
 * validation, and each stays null until its setter runs.
 */
package com.caldavia.brasanor.api.vo;

import java.util.ArrayList;

public class KtbResult {

    private String       returnCode;
    private String		 returnMsg;
    private String       deviceID;
    private String		 verUpdate;
    /**
     * Flags such as isSignup and verUpdate are kept as text, so callers compare string values
     * rather than booleans.
     */
    private String		 isSignup;
    private String		 txnStatus;
    private String		 qsendOTP;
    private String		 txnData;
    private ArrayList<KtbTxn> txnList;

    public String getDeviceID() {
		return deviceID;
	}
	public String getIsSignup() {
		return isSignup;
	}
	public String getQsendOTP() {
		return qsendOTP;
	}
	public String getReturnCode() {
        return returnCode;
    }
	public String getReturnMsg() {
		return returnMsg;
	}
	public String getTxnData() {
		return txnData;
	}
	/**
	 * Returns the stored list itself, so changes made through it alter this result.
	 */
	public ArrayList<KtbTxn> getTxnList() {
		return txnList;
	}
	public String getTxnStatus() {
		return txnStatus;
	}
	public String getVerUpdate() {
		return verUpdate;
	}
	public void setDeviceID(String deviceID) {
		this.deviceID = deviceID;
	}
	public void setIsSignup(String isSignup) {
		this.isSignup = isSignup;
	}

	public void setQsendOTP(String qsendOTP) {
		this.qsendOTP = qsendOTP;
	}

	public void setReturnCode(String returnCode) {
		this.returnCode = returnCode;
	}
	public void setReturnMsg(String returnMsg) {
		this.returnMsg = returnMsg;
	}
	public void setTxnData(String txnData) {
		this.txnData = txnData;
	}
	public void setTxnList(ArrayList<KtbTxn> txnList) {
		this.txnList = txnList;
	}
	public void setTxnStatus(String txnStatus) {
		this.txnStatus = txnStatus;
	}
	public void setVerUpdate(String verUpdate) {
		this.verUpdate = verUpdate;
	}
}
