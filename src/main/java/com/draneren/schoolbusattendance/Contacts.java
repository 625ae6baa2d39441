package com.draneren.schoolbusattendance;

/**
 * One list row of up to twelve text values; each ContactAdapter_* shows the ones it needs,
 * read through getters A to L in the order they were given.
 */
public class Contacts {

    private String a, b, c, d, e, f, g, h, i, j, k, l;

    public Contacts(String a, String b, String c, String d, String e, String f,
                    String g, String h, String i, String j, String k, String l) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
        this.g = g;
        this.h = h;
        this.i = i;
        this.j = j;
        this.k = k;
        this.l = l;
    }

    public String getA() {
        return a;
    }

    public String getB() {
        return b;
    }

    public String getC() {
        return c;
    }

    public String getD() {
        return d;
    }

    public String getE() {
        return e;
    }

    public String getF() {
        return f;
    }

    public String getG() {
        return g;
    }

    public String getH() {
        return h;
    }

    public String getI() {
        return i;
    }

    public String getJ() {
        return j;
    }

    public String getK() {
        return k;
    }

    public String getL() {
        return l;
    }
}
