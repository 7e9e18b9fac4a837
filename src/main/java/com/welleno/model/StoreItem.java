package com.welleno.model;

/**
 * A store, filled by Gson. qr_code is a Base64 PNG.
 */
public class StoreItem {
    private Integer id;
    private String name = "";
    private String image = "";
    private String cover = "";
    private String url = "";
    private String email = "";
    private String address = "";
    private String phone = "";
    private String qr_code = "";

    public StoreItem(){}

    public Integer getId() {
        return id;
    }
    public String getName() {
        return name;
    }
    public String getImage() {
        return image;
    }
    public String getCover() {
        return cover;
    }
    public String getUrl() {
        return url;
    }
    public String getEmail() {
        return email;
    }
    public String getAddress() {
        return address;
    }
    public String getPhone() {
        return phone;
    }
    public String getQrCode() {
        return qr_code;
    }

    /**
     * Returns only the name, so the store picker shows it.
     */
    public String toString(){
        return this.name;
    }
}
