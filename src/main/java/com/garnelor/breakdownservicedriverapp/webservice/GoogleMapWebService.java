/*
 * Plain public-field holders for a distance response: a DistanceResponse holds rows, each Row
 * holds elements, and each Element has its own status, duration and distance.
 */
package com.garnelor.breakdownservicedriverapp.webservice;

import java.util.List;

public class GoogleMapWebService {

    public static class DistanceResponse {
        public List<Row> rows;
        public String status;
    }

    public static class Row {
        public List<Element> elements;
    }

    public static class Element {
        public String status;
        public TextValue duration;
        public TextValue distance;
    }

    /**
     * Each measure comes as both display text and an int value.
     */
    public static class TextValue {
        public String text;
        public int value;
    }

}
