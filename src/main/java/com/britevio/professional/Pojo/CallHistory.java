/*
 * Holds one call-history record, with every field kept as a String, including the duration and the
 * timestamps. DBHolder.GetAllHistory fills each field from one row of the history table.
 * CallHistoryAdapter reads the fields to draw a list row and copies them into the intent that
 * opens the rating screen. Any parsing of numbers or dates happens in the adapter, not here.
 */
package com.britevio.professional.Pojo;

public class CallHistory
{


    private String otSessionId;
    /**
     * The adapter hides the title when this is null, empty, or the text "null" in any letter case.
     */
    private String customerName;
    /**
     * Parsed by CallHistoryAdapter with the pattern "yyyy-MM-dd HH:mm:ss".
     */
    private String callStartTime;
    /**
     * Fractional minutes: the adapter parses this with Double.parseDouble, and a value that is not
     * numeric leaves the duration text blank.
     */
    private String callDuration;
	private String categoryName;
	private String callLogId;
    private String callStarted;
    /**
     * Sent to the rating screen under the extra name "rated".
     */
    private String proRated;
    private String dateCreated;

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCallStartTime() {
        return callStartTime;
    }

    public void setCallStartTime(String callStartTime) {
        this.callStartTime = callStartTime;
    }

    public String getCallDuration() {
        return callDuration;
    }

    public void setCallDuration(String callDuration) {
        this.callDuration = callDuration;
    }


	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}


    public String getCallLogId() {
        return callLogId;
    }

    public void setCallLogId(String callLogId) {
        this.callLogId = callLogId;
    }

    public String getCallStarted() {
        return callStarted;
    }

    public void setCallStarted(String callStarted) {
        this.callStarted = callStarted;
    }

    public String getProRated() {
        return proRated;
    }

    public void setProRated(String proRated) {
        this.proRated = proRated;
    }

    public String getOtSessionId() {
        return otSessionId;
    }

    public void setOtSessionId(String otSessionId) {
        this.otSessionId = otSessionId;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }
}
