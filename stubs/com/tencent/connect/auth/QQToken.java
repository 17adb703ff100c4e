// Stand-in for the QQ SDK: the app's QQ credentials (the stand-in shares nowhere, so they hold nothing).
package com.tencent.connect.auth;

public class QQToken {

    QQToken() {
    }
}
