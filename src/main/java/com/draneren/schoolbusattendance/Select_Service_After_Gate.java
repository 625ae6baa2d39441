package com.draneren.schoolbusattendance;

/**
 * Select_Service under the name used right after a category-"2" gate is chosen (request 8251).
 */
public class Select_Service_After_Gate extends Select_Service {
}
