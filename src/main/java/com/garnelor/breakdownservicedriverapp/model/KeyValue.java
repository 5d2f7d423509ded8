/*
 * String key and value pair, built only through its two-argument constructor.
 */
package com.garnelor.breakdownservicedriverapp.model;

public class KeyValue {
    public KeyValue(String key, String value) {
        this.Key = key;
        this.Value = value;
    }

    public String Key;
    public String Value;
}
