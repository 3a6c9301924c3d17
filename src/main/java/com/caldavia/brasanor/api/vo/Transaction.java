/*
 * Carries the details of one transaction as plain strings: identifiers and codes, its name, type,
 * system, channel, status and date, challenge and auth code values, a URL scheme to open, and
 * label/value content. The label/value content exists twice, as six numbered item and value fields
 * and as two arrays. The class keeps no link between the two forms: setting the arrays leaves the
 * numbered fields untouched, and the reverse holds too. Nothing is validated or defaulted, so
 * every field is null until its setter runs.
 */
package com.caldavia.brasanor.api.vo;

public class Transaction {

	private String         txnAction;
	private String         txnChannel;
	private String         txnCode;
	private String         txnData;
	private String         txnDate;
	private String         txnID;
	private String         txnName;
	private String         txnType;
	private String         txnSystem;
	private String         txnStatus;
	private String         challenge;
	private String         authCode;
	private String         openUrlScheme;
	/**
	 * txnValue1 to txnValue6 pair by number with txnItem1 to txnItem6 below; only these six slots
	 * exist, so a seventh pair can only go in the arrays.
	 */
	private String         txnValue1;
	private String         txnValue2;
	private String         txnValue3;
	private String         txnValue4;
	private String         txnValue5;
	private String         txnValue6;
	private String         txnItem1;
	private String         txnItem2;
	private String         txnItem3;
	private String         txnItem4;
	private String         txnItem5;
	private String         txnItem6;
	/**
	 * No length is enforced and nothing ties the two arrays' lengths together, so a caller pairing
	 * txnItem[i] with txnValue[i] must check both bounds.
	 */
	private String []      txnValue;
	private String []      txnItem;


    public String getAuthCode() {
		return authCode;
	}
	public String getChallenge() {
		return challenge;
	}

    public String getOpenUrlScheme() {
        return openUrlScheme;
    }
    public String getTxnAction() {
		return txnAction;
	}
	public String getTxnChannel() {
		return txnChannel;
	}
	public String getTxnCode() {
		return txnCode;
	}
	public String getTxnData() {
		return txnData;
	}
	public String getTxnDate() {
		return txnDate;
	}
	public String getTxnID() {
		return txnID;
	}
	/**
	 * Returns the stored array itself, so element writes by the caller change this object.
	 */
	public String[] getTxnItem() {
		return txnItem;
	}

	public String getTxnItem1() {
		return txnItem1;
	}
	public String getTxnItem2() {
		return txnItem2;
	}
	public String getTxnItem3() {
		return txnItem3;
	}
	public String getTxnItem4() {
		return txnItem4;
	}
	public String getTxnItem5() {
		return txnItem5;
	}
	public String getTxnItem6() {
		return txnItem6;
	}
	public String getTxnName() {
		return txnName;
	}
	public String getTxnStatus() {
		return txnStatus;
	}
    public String getTxnSystem() {
        return txnSystem;
    }
	public String getTxnType() {
		return txnType;
	}
	public String[] getTxnValue() {
		return txnValue;
	}
	public String getTxnValue1() {
		return txnValue1;
	}
	public String getTxnValue2() {
		return txnValue2;
	}
	public String getTxnValue3() {
		return txnValue3;
	}
	public String getTxnValue4() {
		return txnValue4;
	}
	public String getTxnValue5() {
		return txnValue5;
	}
	public String getTxnValue6() {
		return txnValue6;
	}

	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}
	public void setChallenge(String challenge) {
		this.challenge = challenge;
	}

    public void   setOpenUrlScheme(String openUrlScheme) {
        this.openUrlScheme = openUrlScheme;
    }
    public void setTxnAction(String txnAction) {
		this.txnAction = txnAction;
	}
	public void setTxnChannel(String txnChannel) {
		this.txnChannel = txnChannel;
	}
	public void setTxnCode(String txnCode) {
		this.txnCode = txnCode;
	}
	public void setTxnData(String txnData) {
		this.txnData = txnData;
	}
	public void setTxnDate(String txnDate) {
		this.txnDate = txnDate;
	}
	public void setTxnID(String txnID) {
		this.txnID = txnID;
	}
	/**
	 * Stores the caller's array without copying; later changes to that array show through
	 * getTxnItem.
	 */
	public void setTxnItem(String[] txnItem) {
		this.txnItem = txnItem;
	}
	public void setTxnItem1(String txnItem1) {
		this.txnItem1 = txnItem1;
	}
	public void setTxnItem2(String txnItem2) {
		this.txnItem2 = txnItem2;
	}
	public void setTxnItem3(String txnItem3) {
		this.txnItem3 = txnItem3;
	}
	public void setTxnItem4(String txnItem4) {
		this.txnItem4 = txnItem4;
	}
	public void setTxnItem5(String txnItem5) {
		this.txnItem5 = txnItem5;
	}
	public void setTxnItem6(String txnItem6) {
		this.txnItem6 = txnItem6;
	}
	public void setTxnName(String txnName) {
		this.txnName = txnName;
	}
	public void setTxnStatus(String txnStatus) {
		this.txnStatus = txnStatus;
	}
    public void   setTxnSystem(String txnSystem) {
        this.txnSystem = txnSystem;
    }
	public void setTxnType(String txnType) {
		this.txnType = txnType;
	}
	/**
	 * As with setTxnItem, the array is kept by reference, and the numbered value fields are not
	 * filled from it.
	 */
	public void setTxnValue(String[] txnValue) {
		this.txnValue = txnValue;
	}
	public void setTxnValue1(String txnValue1) {
		this.txnValue1 = txnValue1;
	}
	public void setTxnValue2(String txnValue2) {
		this.txnValue2 = txnValue2;
	}
	public void setTxnValue3(String txnValue3) {
		this.txnValue3 = txnValue3;
	}
	public void setTxnValue4(String txnValue4) {
		this.txnValue4 = txnValue4;
	}
	public void setTxnValue5(String txnValue5) {
		this.txnValue5 = txnValue5;
	}
	public void setTxnValue6(String txnValue6) {
		this.txnValue6 = txnValue6;
	}

}
