/*
 * Holds the return code and description shared by every response class in this package that
 * extends it, through plain getters and setters with no checks.
 */
package com.garnelor.breakdownservicedriverapp.model;

public class BaseResponse {
    private int ReturnCode;
    private String ReturnDesc;

    public int getReturnCode() {
        return ReturnCode;
    }

    public String getReturnDesc() {
        return ReturnDesc;
    }

    public void setReturnCode(int returnCode) {
        ReturnCode = returnCode;
    }

    public void setReturnDesc(String returnDesc) {
        ReturnDesc = returnDesc;
    }
}
