package com.garvalin.request;

import com.bralatix.sdk.props.GetProperty;

/**
 * Type definition for an Approval Request.
 */
public interface ApprovalRequestData {

    /**
     * Return the short unique identifier code for this instance.
     * 
     * @return the code
     */
    public String getCode();

    /**
     * Return the business area.
     * 
     * @return the business area
     */
    public String getArea();

    /**
     * Return the short form description, which will be used as the request summary.
     * 
     * @return the description
     */
    public String getDescription();

    /**
     * Return the recommended reviewer 1, or null if there is none.
     * 
     * @return the recommended reviewer
     */
    public String getReviewer1();

    /**
     * Return the recommended reviewer 2, or null if there is none.
     * 
     * @return the recommended reviewer
     */
    public String getReviewer2();

    /**
     * Return the recommended reviewer 3, or null if there is none.
     * 
     * @return the recommended reviewer
     */
    public String getReviewer3();

    /**
     * Return the recommended reviewer 4, or null if there is none.
     * 
     * @return the recommended reviewer
     */
    public String getReviewer4();

    /**
     * Return the recommended approver 1, or null if there is none.
     * 
     * @return the recommended approver
     */
    public String getApprover1();

    /**
     * Return the recommended approver 2, or null if there is none.
     * 
     * @return the recommended approver
     */
    public String getApprover2();

    /**
     * Return the recommended approver 3, or null if there is none.
     * 
     * @return the recommended approver
     */
    public String getApprover3();

    /**
     * Get the entry field values in a generic way, for url param substitution.
     * 
     * @return the field values
     */
    public GetProperty asGetProperty();
}
