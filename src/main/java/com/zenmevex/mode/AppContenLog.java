package com.zenmevex.mode;

/**
 * 心跳日志：应用和设备的信息
 */
public class AppContenLog {
    private String appType;
    private String appVer;
    /**
     * sendLog puts the network operator name in mno and Build.SERIAL in sno.
     */
    private String mno;
    private String osType;
    private String osVer;
    private String sno;
    /**
     * sendLog always sets type to "1".
     */
    private String type;

    public String getAppType() {
        return appType;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    public String getAppVer() {
        return appVer;
    }

    public void setAppVer(String appVer) {
        this.appVer = appVer;
    }

    public String getMno() {
        return mno;
    }

    public void setMno(String mno) {
        this.mno = mno;
    }

    public String getOsType() {
        return osType;
    }

    public void setOsType(String osType) {
        this.osType = osType;
    }

    public String getOsVer() {
        return osVer;
    }

    public void setOsVer(String osVer) {
        this.osVer = osVer;
    }

    public String getSno() {
        return sno;
    }

    public void setSno(String sno) {
        this.sno = sno;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
