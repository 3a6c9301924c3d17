/*
 * Holds one entry of a KtbResult transaction list: id, status, type, channel and date. Each is an
 * unchecked string left null until its setter is called.
 */
package com.caldavia.brasanor.api.vo;

public class KtbTxn {
	
	private String		 txnID;
    private String		 txnStatus;
    private String		 txnType;
    private String 		 txnChannel;
	private String       txnDate;
    
	public String getTxnChannel() {
		return txnChannel;
	}
	public String getTxnDate() {
		return txnDate;
	}
	public String getTxnID() {
		return txnID;
	}

	public String getTxnStatus() {
		return txnStatus;
	}
	public String getTxnType() {
		return txnType;
	}
	public void setTxnChannel(String txnChannel) {
		this.txnChannel = txnChannel;
	}
	public void setTxnDate(String txnDate) {
		this.txnDate = txnDate;
	}
	public void setTxnID(String txnID) {
		this.txnID = txnID;
	}
	
	public void setTxnStatus(String txnStatus) {
		this.txnStatus = txnStatus;
	}
	public void setTxnType(String txnType) {
		this.txnType = txnType;
	}
}
