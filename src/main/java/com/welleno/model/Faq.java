package com.welleno.model;

/**
 * One question and its HTML answer, filled by Gson.
 */
public class Faq {
    private String name = "";
    private String content = "";

    public String getName() {
        return name;
    }
    public String getContent() {
        return content;
    }
}
