/*
 * Company name, address, contact number and logo URL, plus a boxed AccessCollection flag that may
 * be null.
 */
package com.garnelor.breakdownservicedriverapp.model;

public class CompanyInfo {
    public String Name;
    public String Address;
    public String ContactNo;
    public String LogoURL;
    public Boolean AccessCollection;
}
