package com.draneren.schoolbusattendance.SendNoteBulk;

/**
 * One row of the student check list: the student and whether it is selected.
 */
public class KBridge_CheckLIst {

    private boolean selected;
    private String studentID;
    private String studentName;

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getStudentID() {
        return studentID;
    }

    public void setStudentID(String studentID) {
        this.studentID = studentID;
    }

    public String getStudentName() {
        return studentName;
    }

    public void setStudentName(String studentName) {
        this.studentName = studentName;
    }
}
