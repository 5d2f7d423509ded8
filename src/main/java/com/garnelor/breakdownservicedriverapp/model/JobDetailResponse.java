/*
 * Gives the full detail of one job request alongside the base return code. It covers service and
 * battery choice, vehicle, payment, breakdown and tow locations, pricing parts, timestamps,
 * images, question answers, rating and consumer info. Every field is public and assigned directly,
 * with no logic in the class.
 */
package com.garnelor.breakdownservicedriverapp.model;

import java.util.Date;
import java.util.List;

public class JobDetailResponse extends BaseResponse {
    public int JobRequestID;
    public String BreakdownService;
    public String BatteryBrand;
    public String BatteryModel;
    public String BreakdownType;
    public String OldBatteryModel;
    public String Status;
    public String StatusDesc;
    public String CompletedRemark;
    public String CancelledRemark;
    public String Brand;
    public String Model;
    public int Year;
    public String VehicleID;
    public String Description;
    public String PaymentType;
    public String SubPaymentType;
    public String BreakdownLocation;
    /**
     * Coordinates are primitive doubles, so an absent value reads as 0.0, never null.
     */
    public double BreakdownLocationLat;
    public double BreakdownLocationLng;
    public String TowLocation;
    public double TowLocationLat;
    public double TowLocationLng;
    /**
     * The price parts are held separately; nothing in this class combines JobPrice, Charge,
     * TechnicianExtra, Discount, Surcharge and RewardDeduct into a total.
     */
    public double JobPrice;
    public double Charge;
    public double TechnicianExtra;
    public double Discount;
    public double Surcharge;
    public String Comment;
    public String WorkshopName;
    public Date ScheduledTimestamp;
    public Date CreatedTimestamp;
    public String BatteryStore;
    public List<String> ImageList;
    public List<Questionnaire> QuestionAnswers;
    public boolean DoEarlier;
    public float Rating;
    public ConsumerInfo ConsumerInfo;
    public boolean AutoCreateWarrantyTicket;
    /**
     * This ID is a String here, while BatteryStore and Inventory hold BatteryStoreID as an int.
     */
    public String BatteryStoreID;
    public boolean IsNoPayment;
    public boolean IsScheduledActivated;
    public double RewardDeduct;
    public String MarkupType;
    /**
     * Markup and PriceBeforeMarkup are text, unlike the numeric price fields above, so callers
     * must parse them.
     */
    public String Markup;
    public String PriceBeforeMarkup;
    public String TowTravelTime;
    public String TowDistanceInKM;
    public boolean IsCustomPrice;
    public Date AssignedTimestamp;
    public String PromoCode;
    public String PromoCodeType;
    public double PromoCodeValue;
    public String PricingTier;
    public String OnlineRefNum;
    public String CustomerBatteryBrand;
    public String CustomerBatteryModel;
}
