package com.draneren.schoolbusattendance;

/**
 * The TMS API base and the route names that the screens and the background posts share.
 */
public class PhpLogicPath {

    public String mainUrl_new = "https://schoolbus.example/tms2/api/";
    public String current_fleet = "current_fleet";
    public String student_details = "student_details";
}
