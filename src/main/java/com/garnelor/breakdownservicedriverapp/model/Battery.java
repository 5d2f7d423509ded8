/*
 * Describes one battery: brand, model, image, description, price as text, availability and default
 * flags, and its BatterySpec entries.
 */
package com.garnelor.breakdownservicedriverapp.model;

import java.util.ArrayList;

public class Battery {
    public int BatteryID;
    public int BrandID;
    public String Brand;
    public String Model;
    public String Image;
    public String Description;
    public String Price;
    public boolean IsAvailable;
    public boolean IsDefault;
    public ArrayList<BatterySpec> SpecList;
}
