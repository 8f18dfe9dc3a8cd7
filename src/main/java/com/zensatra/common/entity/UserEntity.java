/*
 * Plain holder for four strings, a nickname plus three others, each with a getter and setter.
 * Nothing is validated or defaulted, so every field reads null until its setter is called.
 */
package com.zensatra.common.entity;

/**
 * 用户实体类
 *
 */
public class UserEntity {
    private String username; //用户昵称
    private String changePassword; // 切换账号
    private String recharge; // 充值
    private String logout; // 注销登录

    public void setUsername(String username) {
        this.username = username;
    }

    public void setChangePassword(String changePassword) {
        this.changePassword = changePassword;
    }

    public void setRecharge(String recharge) {
        this.recharge = recharge;
    }

    public void setLogout(String logout) {
        this.logout = logout;
    }

    public String getUsername() {
        return username;
    }

    public String getChangePassword() {
        return changePassword;
    }

    public String getRecharge() {
        return recharge;
    }

    public String getLogout() {
        return logout;
    }

}
