/*
 * A mutable pair of name and value strings; the empty constructor and setters allow both fields to
 * be filled in later.
 */
package com.landatro.doctormrb.utils;

public class KeyValue {
    private String name;
    private String value;

    public KeyValue(){}

    public KeyValue(String name, String value){

        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
