package com.dortatix.framework.services.display;

public interface DisplayDelegate {
    void setStatusBarColor(String color);

    void setStatusBarStyle(IPC.StatusBarStyle style);
}
