/*
 * Base of every SDK outcome: which operation it answers, a code, a message, a status and two
 * amounts. Subclasses add their own fields and build their toString on top of this one through
 * super.
 */
package com.nortalio.sdk.callback;

/**
 * SDK 结果: 类型, 结果码 (0 为成功), 信息与状态
 */
public class Result {
    private GBConstants.GBCallbackType type;
    /**
     * 0 means success; NortalioPayActivity turns any non-zero code into status "fail".
     */
    private int code;
    private String message;
    private String status;
    private int revenue;
    private int price;

    public GBConstants.GBCallbackType getType() {
        return type;
    }

    public void setType(GBConstants.GBCallbackType type) {
        this.type = type;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setRevenue(int revenue) {
        this.revenue = revenue;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    @Override
    public String toString() {
        // Prints every field, so subclasses that call super.toString() show these values first.
        return "Result{type=" + type + ", code=" + code + ", message=" + message + ", status=" + status
                + ", revenue=" + revenue + ", price=" + price + "}";
    }
}
