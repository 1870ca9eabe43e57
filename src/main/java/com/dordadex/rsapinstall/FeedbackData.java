package com.dordadex.rsapinstall;

import java.sql.Timestamp;

/**
 * Request body for the feedback POST; Gson serializes the fields by name.
 */
public class FeedbackData {
    private String manufacturer;
    private String model;
    private String product;
    private String device;
    private String display;
    private String radio;
    private String rilOption;
    /**
     * Kept as 0 or 1 so the JSON carries a number; setOk and getOk convert to and from boolean.
     */
    private int ok;
    private java.sql.Timestamp date;
    private String info;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FeedbackData that = (FeedbackData) o;

        if (ok != that.ok) return false;
        if (!manufacturer.equals(that.manufacturer)) return false;
        if (!model.equals(that.model)) return false;
        if (!radio.equals(that.radio)) return false;
        if (!product.equals(that.product)) return false;
        if (!display.equals(that.display)) return false;
        if (!rilOption.equals(that.rilOption)) return false;
        return info.equals(that.info);

    }

    @Override
    public int hashCode() {
        int result = manufacturer.hashCode();
        result = 31 * result + model.hashCode();
        result = 31 * result + radio.hashCode();
        result = 31 * result + product.hashCode();
        result = 31 * result + display.hashCode();
        result = 31 * result + rilOption.hashCode();
        result = 31 * result + ok;
        result = 31 * result + info.hashCode();
        return result;
    }

    public Timestamp getDate() {
        return date;
    }

    public String getDevice() {
        return device;
    }

    public String getDisplay() {
        return display;
    }

    public String getInfo() {
        return info;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }

    /**
     * Any nonzero value reads as true.
     */
    public boolean getOk() {
        return ok != 0;
    }

    public String getProduct() {
        return product;
    }

    public String getRadio() {
        return radio;
    }

    public String getRilOption() {
        return rilOption;
    }

    public void setDate(Timestamp date) {
        this.date = date;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setOk(boolean ok) {
        this.ok = ok ? 1 : 0;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public void setRadio(String radio) {
        this.radio = radio;
    }

    public void setRilOption(String rilOption) {
        this.rilOption = rilOption;
    }
}
