/*
 * Holds either a single name or a start/end pair, depending on which constructor is used; the
 * fields the chosen constructor does not set stay null.
 */
package com.teltano.esouvenirs.model;

public class Category {


    private String _name;
    private String _start;
    private String _end;


    public Category(String name) {
        _name = name;
    }

    public Category(String start, String end) {
        _start = start;
        _end = end;
    }

    public String getStart() {
        return _start;
    }

    public String getEnd() {
        return _end;
    }

    public String getName() {
        return _name;
    }

}
