// Stand-in only, no such class in the Baidu SDK: the small table of places that the stand-in
// GeoCoder and SuggestionSearch answer from (cities 深圳市 and 广州市), and the great-circle
// distance used for "nearest place" and route lengths. This is not the SDK.
package com.baidu.mapapi.search.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class PlaceTable {

    public static final class Place {
        public final String city;
        public final String district;
        public final String name;
        public final double latitude;
        public final double longitude;

        Place(String city, String district, String name, double latitude, double longitude) {
            this.city = city;
            this.district = district;
            this.name = name;
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    public static final List<Place> PLACES = Collections.unmodifiableList(Arrays.asList(
            new Place("深圳市", "宝安区", "民宝路", 22.5798, 113.8836),
            new Place("深圳市", "宝安区", "溪山", 22.5921, 113.8912),
            new Place("深圳市", "宝安区", "宝安国际机场", 22.6393, 113.8213),
            new Place("深圳市", "福田区", "市民中心", 22.5474, 114.0660),
            new Place("深圳市", "福田区", "会展中心", 22.5373, 114.0653),
            new Place("深圳市", "南山区", "科技园", 22.5464, 113.9531),
            new Place("深圳市", "南山区", "深圳湾公园", 22.5206, 113.9520),
            new Place("深圳市", "罗湖区", "东门", 22.5508, 114.1246),
            new Place("深圳市", "罗湖区", "深圳火车站", 22.5380, 114.1240),
            new Place("深圳市", "龙华区", "深圳北站", 22.6151, 114.0352),
            new Place("深圳市", "龙岗区", "大运中心", 22.6972, 114.2182),
            new Place("广州市", "天河区", "天河体育中心", 23.1421, 113.3303),
            new Place("广州市", "海珠区", "广州塔", 23.1128, 113.3312),
            new Place("广州市", "越秀区", "北京路", 23.1299, 113.2754),
            new Place("广州市", "白云区", "白云国际机场", 23.3990, 113.3100)));

    private PlaceTable() {
    }

    /** "深圳" and "深圳市" name the same city. */
    public static boolean sameCity(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        return stripCity(a.trim()).equals(stripCity(b.trim()));
    }

    private static String stripCity(String city) {
        return city.endsWith("市") ? city.substring(0, city.length() - 1) : city;
    }

    /**
     * The place of the city that the address names: first a row whose name is contained in the
     * address (e.g. "宝安区民宝路" or "民宝路"), then a row whose district+name contains it.
     */
    public static Place find(String city, String address) {
        if (address == null || address.trim().isEmpty()) {
            return null;
        }
        String a = address.trim();
        for (Place p : PLACES) {
            if (sameCity(city, p.city) && a.contains(p.name)) {
                return p;
            }
        }
        for (Place p : PLACES) {
            if (sameCity(city, p.city) && (p.district + p.name).contains(a)) {
                return p;
            }
        }
        return null;
    }

    /** The rows of the city whose name or district contains the keyword. */
    public static List<Place> suggest(String city, String keyword) {
        List<Place> rows = new ArrayList<>();
        if (keyword == null || keyword.trim().isEmpty()) {
            return rows;
        }
        String k = keyword.trim();
        for (Place p : PLACES) {
            if (sameCity(city, p.city) && (p.name.contains(k) || p.district.contains(k))) {
                rows.add(p);
            }
        }
        return rows;
    }

    /** The row nearest to the point, or null if the table is empty. */
    public static Place nearest(double latitude, double longitude) {
        Place best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Place p : PLACES) {
            double d = distanceMetres(latitude, longitude, p.latitude, p.longitude);
            if (d < bestDistance) {
                bestDistance = d;
                best = p;
            }
        }
        return best;
    }

    /** Great-circle (haversine) distance in metres. */
    public static double distanceMetres(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000.0;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }
}
