/*
 * Holds role details (name, id, server, level) and payment details (order number, amount,
 * currency, payment type, product id and count) for statistics. The four role values can be set
 * and read. Login type and the payment values can only be read through this class. toString lists
 * all eleven fields, which suits logging.
 */
package com.nortalio.sdk.data;

/**
 * 统计参数: 角色与支付信息
 */
public class GBStatisticsParames {
    private String roleName;
    private String roleId;
    private String serverId;
    /**
     * Kept as text, so callers pass the level already formatted as a string.
     */
    private String roleLevel;
    private String loginType;
    private String payOrderNumber;
    private int payAmount;
    private String currencyType;
    private String paymentType;
    private int productNum;
    /**
     * Paired with productNum, the count of this product.
     */
    private String productId;

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public void setRoleLevel(String roleLevel) {
        this.roleLevel = roleLevel;
    }

    public String getLoginType() {
        return loginType;
    }

    public String getPayOrderNumber() {
        return payOrderNumber;
    }

    public int getPayAmount() {
        return payAmount;
    }

    public String getCurrencyType() {
        return currencyType;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public int getProductNum() {
        return productNum;
    }

    public String getProductId() {
        return productId;
    }

    @Override
    public String toString() {
        // String concatenation prints unset references as "null", so this never throws on empty
        // fields.
        return "GBStatisticsParames{roleName=" + roleName + ", roleId=" + roleId + ", serverId=" + serverId
                + ", roleLevel=" + roleLevel + ", loginType=" + loginType + ", payOrderNumber=" + payOrderNumber
                + ", payAmount=" + payAmount + ", currencyType=" + currencyType + ", paymentType=" + paymentType
                + ", productNum=" + productNum + ", productId=" + productId + "}";
    }
}
