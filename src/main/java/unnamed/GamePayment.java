/*
 * Supplies channel-specific content and SMS billing for a game shop built on SkillShop. The "CID"
 * application property selects a row of channelTable, which drives the more-games link, the logo
 * image and the logo background colour. The same CID, read as a number, indexes channelIds to
 * build the SMS payload. getMenuIndices and isAvailable expose the extra menu entries only when
 * the channel has a link. payFor sends messages through canSend, which pauses sound around
 * sendSms; for item 8 it keeps a running paid balance and asks for confirmation with buildMessage
 * before every message after the first.
 */
package unnamed;

public final class GamePayment extends SkillShop {
    
    public final String getAboutText() {
        // Builds the about text as segments separated by "|" characters, with the MIDlet-Name
        // property placed between title brackets.
        StringBuffer buffer = new StringBuffer();
        buffer.append("《");
        buffer.append(Launcher.getAppProperty2("MIDlet-Name"));
        buffer.append("》");
        buffer.append("|开发公司：示例开发有限公司");
        buffer.append("|运营公司：示例运营有限公司");
        buffer.append("|客服电话：010-55500000-100");
        buffer.append("|客服邮箱：support@mail.example");
        return buffer.toString();
    }
    
    /**
     * 渠道号, 更多游戏地址, Logo图片, 背景颜色(十六进制)
     */
    private static String[][] channelTable = {
                {"03","http://channel-one.example/","",""},    
                {"05","http://channel-two.example/","",""},
                {"06","http://channel-three.example/","/logo2.png","ffffff"},
                {"22","http://channel-four.example/","",""},
                {"23","http://channel-five.example/","",""},
                {"29","http://channel-six.example/","",""},
                {"30","http://channel-seven.example/","",""},
                {"33","http://channel-eight.example/","",""},
                {"40","http://channel-nine.example/","",""},
                {"59","http://channel-ten.example/","/logo3.png","ffffff"}, 
                {"60","http://channel-ten.example/","/logo3.png","ffffff"}, 
                {"61","http://channel-ten.example/","/logo3.png","ffffff"}, 
                {"62","http://channel-ten.example/","/logo3.png","ffffff"}, 
                {"70","http://channel-eleven.example/","/logo4.png","000000"},
                {"71","http://channel-ten.example/","/logo3.png","ffffff"}, 
                {"72","http://channel-ten.example/","/logo3.png","ffffff"}, 
                {"73","http://channel-ten.example/","/logo3.png","ffffff"}, 
                {"97","http://channel-twelve.example/","/logo5.png","FBB95B"}, 
                {"156","","/logo6.png","ffffff"}, 
                {"171","","/logo7.png","ffffff"},
                {"194","http://channel-thirteen.example/","/logo8.png","ffffff"}
                };
        
    /**
     * 按渠道号索引的计费代码
     */
    private static String[] channelIds = { "a", "Gi", "Wq", "my", "136", "1JE",
            "1ZM", "1pU", "25c", "2Lk", "2bs", "2s0", "388", "3OG", "3eO",
            "3uW", "4Ae", "4Qm", "4gu", "4x2", "5DA", "5TI", "5jQ", "5zY",
            "6Fg", "6Vo", "6lw", "724", "7IC", "7YK", "7oS", "84a", "8Ki",
            "8aq", "8qy", "976", "9NE", "9dM", "9tU", "A9c", "APk", "Afs",
            "Aw0", "BC8", "BSG", "BiO", "ByW", "CEe", "CUm", "Cku", "D12",
            "DHA", "DXI", "DnQ", "E3Y", "EJg", "EZo", "Epw", "F64", "FMC",
            "FcK", "FsS", "G8a", "GOi", "Geq", "Guy", "HB6", "HRE", "HhM",
            "HxU", "IDc", "ITk", "Ijs", "J00", "JG8", "JWG", "JmO", "K2W",
            "KIe", "KYm", "Kou", "L52", "LLA", "LbI", "LrQ", "M7Y", "MNg",
            "Mdo", "Mtw", "NA4", "NQC", "NgK", "NwS", "OCa", "OSi", "Oiq",
            "Oyy", "PF6", "PVE", "PlM", "Q1U", "QHc", "QXk", "Qns", "R40",
            "RK8", "RaG", "RqO", "S6W", "SMe", "Scm", "Ssu", "T92", "TPA",
            "TfI", "TvQ", "UBY", "URg", "Uho", "Uxw", "VE4", "VUC", "VkK",
            "W0S", "WGa", "WWi", "Wmq", "X2y", "XJ6", "XZE", "XpM", "Y5U",
            "YLc", "Ybk", "Yrs", "Z80", "ZO8", "ZeG", "ZuO", "aAW", "aQe",
            "agm", "awu", "bD2", "bTA", "bjI", "bzQ", "cFY", "cVg", "clo",
            "d1w", "dI4", "dYC", "doK", "e4S", "eKa", "eai", "eqq", "f6y",
            "fN6", "fdE", "ftM", "g9U", "gPc", "gfk", "gvs", "hC0", "hS8",
            "hiG", "hyO", "iEW", "iUe", "ikm", "j0u", "jH2", "jXA", "jnI",
            "k3Q", "kJY", "kZg", "kpo", "l5w", "lM4", "lcC", "lsK", "m8S",
            "mOa", "mei", "muq", "nAy", "nR6", "nhE", "nxM", "oDU", "oTc",
            "ojk", "ozs", "pG0", "pW8", "pmG", "q2O", "qIW", "qYe", "qom",
            "r4u", "rL2", "rbA", "rrI", "s7Q", "sNY", "sdg", "sto", "t9w",
            "tQ4", "tgC", "twK", "uCS", "uSa", "uii", "uyq", "vEy", "vV6",
            "vlE", "w1M", "wHU", "wXc", "wnk", "x3s", "xK0", "xa8", "xqG",
            "y6O", "yMW", "yce", "ysm", "z8u", "zP2", "zfA", "zvI", "10BQ",
            "10RY", "10hg", "10xo", "11Dw", "11U4", "11kC", "120K", "12GS",
            "12Wa", "12mi", "132q", "13Iy", "13Z6", "13pE", "145M", "14LU",
            "14bc", "14rk", "157s", "15O0", "15e8", "15uG", "16AO", "16QW",
            "16ge", "16wm", "17Cu", "17T2", "17jA", "17zI", "18FQ", "18VY",
            "18lg", "191o", "19Hw", "19Y4", "19oC", "1A4K", "1AKS", "1Aaa",
            "1Aqi", "1B6q", "1BMy", "1Bd6", "1BtE", "1C9M", "1CPU", "1Cfc",
            "1Cvk", "1DBs", "1DS0", "1Di8", "1DyG", "1EEO", "1EUW", "1Eke",
            "1F0m", "1FGu", "1FX2", "1FnA", "1G3I", "1GJQ", "1GZY", "1Gpg",
            "1H5o", "1HLw", "1Hc4", "1HsC", "1I8K", "1IOS", "1Iea", "1Iui",
            "1JAq", "1JQy", "1Jh6", "1JxE", "1KDM", "1KTU", "1Kjc", "1Kzk",
            "1LFs", "1LW0", "1Lm8", "1M2G", "1MIO", "1MYW", "1Moe", "1N4m",
            "1NKu", "1Nb2", "1NrA", "1O7I", "1ONQ", "1OdY", "1Otg", "1P9o",
            "1PPw", "1Pg4", "1PwC", "1QCK", "1QSS", "1Qia", "1Qyi", "1REq",
            "1RUy", "1Rl6", "1S1E", "1SHM", "1SXU", "1Snc", "1T3k", "1TJs",
            "1Ta0", "1Tq8", "1U6G", "1UMO", "1UcW", "1Use", "1V8m", "1VOu",
            "1Vf2", "1VvA", "1WBI", "1WRQ", "1WhY", "1Wxg", "1XDo", "1XTw",
            "1Xk4", "1Y0C", "1YGK", "1YWS", "1Yma", "1Z2i", "1ZIq", "1ZYy",
            "1Zp6", "1a5E", "1aLM", "1abU", "1arc", "1b7k", "1bNs", "1be0",
            "1bu8", "1cAG", "1cQO", "1cgW", "1cwe", "1dCm", "1dSu", "1dj2",
            "1dzA", "1eFI", "1eVQ", "1elY", "1f1g", "1fHo", "1fXw", "1fo4" };
    
    /**
     * Scans channelTable in order and stops at the first row whose channel column equals CID. A
     * blank URL column gives null, and so does a CID with no row: for example, "156" matches a row
     * whose URL is empty and returns null.
     */
    public final String getMoreGamesUrl() {
        String url = null;
        String cid = Launcher.getAppProperty2("CID");
        int i = 0;
        for (; i < channelTable.length; i++) {
            if (cid.equals(channelTable[i][0])) {
                if (GameUtils.isNotBlank(channelTable[i][1])) {
                    url = channelTable[i][1];
                }
                break;
            }
        }
        return url;
    }
    
    /**
     * When the channel has a more-games URL, the superclass order is replaced by seven entries.
     * CID "97" puts index 7 in the sixth slot and every other channel puts 6 there; index 5 stays
     * last in both. Without a URL the superclass array is returned unchanged.
     */
    public final int[] getMenuIndices() {
        int[] menuIndices = super.getMenuIndices();
        String url = getMoreGamesUrl();
        if (url != null) {
            if (Launcher.getAppProperty2("CID").equals("97")) {
                menuIndices = new int[] { 0, 1, 2, 3, 4, 7, 5 }; 
            } else {
                menuIndices = new int[] { 0, 1, 2, 3, 4, 6, 5 }; 
            }
        }
        return menuIndices;
    }
    
    /**
     * Only indices 6 and 7 can be available; every other index falls through the switch and
     * returns false. For 6 or 7 the channel must have a URL, and the two-argument getAppProperty2
     * called with that URL and false then gives the answer.
     */
    public final boolean isAvailable(int index) {
        boolean available = false;
        switch (index) {
            case 6:
            case 7:
                String url = null;
                if ((url = getMoreGamesUrl()) != null) {
                    available = Launcher.getAppProperty2(url, false);
                }
                break;
        }
        return available;
    }

    /**
     * Starts with the item text, then chooses a branch. The short branch is taken when the cost
     * fits in one message's unit count. Otherwise, with cost 4, unit count 2, getCostPerUnit 2 and
     * nothing paid, it adds the total of 4 yuan, "2 messages needed" and "send message 1". Once a
     * payment is recorded it shows the one-sent-one-left line instead. Both branches end with the
     * same per-message price notice.
     */
    public final String buildMessage(int index) {
        StringBuffer message = new StringBuffer();
        message.append(getText(index));
        if (getCost(index) <= getUnitCount(index)) {
            message
                    .append("|您将选择使用由本公司提供的手机游戏作品，信息费");
            message.append(getUnitCount(index));
            message.append("元/条");
            message.append("(不含通信费)");
            message.append("，继续点播开始享受服务，返回则不扣费。客服电话：0731-55500000");

        } else {
            if (getPaid() > 0) {
                message.append("|你已成功发送1条，还需发送1条。");
            } else {
                message.append("|资费");
                message.append(getCost(index));
                message.append("元。");
                message.append("需发送");
                message.append(getCostPerUnit(index));
                message.append("条扣费短信。请点击点播第");
                if (getPaid() > 0) {
                    message.append(2);
                } else {
                    message.append(1);
                }
                message.append("条。");

            }
            message
                    .append("|您将选择使用由本公司提供的手机游戏作品，信息费");
            message.append(getUnitCount(index));
            message.append("元/条");
            message.append("(不含通信费)");
            message.append("，继续点播开始享受服务，返回则不扣费。客服电话：0731-55500000");
        }
        return message.toString();
    }

    /**
     * Returns true when paid, false when payment failed; any other outcome throws.
     */
    public final boolean payFor(int index) {
        // -1: nothing sent, 0: failed, 1: paid
        int result = -1;
        // Item 8 pays in several messages against a balance kept by addPaid and getPaid. The first
        // message is sent without a dialog, and each later one only after chooseOption accepts the
        // text from buildMessage.
        if (index == 8) {
            int messageCount = getCostPerUnit(index);
            boolean cancelled = false;
            // The loop ends early only when the first send fails; a declined or failed later
            // message just adds nothing to the balance.
            for (int i = 0; i < messageCount && !cancelled; i++) {
                if (i == 0) {
                    if (canSend(index)) {
                        addPaid(getUnitCount(index));
                    } else {
                        cancelled = true; // first message failed, stop sending
                    }
                } else {
                    boolean payed = false;
                    if (chooseOption(buildMessage(index))) {
                        payed = canSend(index);
                    }

                    // Runs after every confirmation dialog, whether or not the player accepted; the
                    // music comes back only when the sound setting is on, as in canSend.
                    if (GameUtils.soundEnabled) {
                        GameUtils.replay();
                    }
                    if (payed) {
                        addPaid(getUnitCount(index));
                    }
                }
            }

            // With cost 4 and unit count 2, two successful sends give a balance of 4; the cost is
            // subtracted and the call returns true. If the second is declined, the balance of 2
            // stays for a later attempt, and buildMessage then reports that one message is already
            // sent.
            if (getPaid() < getCost(index)) {
                result = 0;
            } else {
                subtractPaid(getCost(index));
                result = 1;
            }

        } else {
            // Sends getCostPerUnit messages, and each one overwrites result, so the outcome is
            // that of the last message. If the count is zero or less, nothing is sent, result
            // stays -1 and the method throws IllegalArgumentException.
            int count = getCostPerUnit(index);
            for (int i = 0; i < count; i++) {
                if (canSend(index)) {
                    result = 1;
                } else {
                    result = 0;
                }
            }
        }

        if (result == 1) {
            return true;
        } else if (result == 0) {
            return false;
        } else {
            throw new IllegalArgumentException();
        }
    }

    public final boolean canSend(int index) {
        // Sound is stopped before the status screen, and the status screen is closed before sound
        // resumes, so the blocking sendSms call runs with the status shown and no music playing.
        if (GameUtils.soundEnabled) {
            GameUtils.stopSound();
        }
        showSendingStatus();
        boolean result = sendSms(index);
        closeStatus();
        if (GameUtils.soundEnabled) {
            GameUtils.replay();
        }
        return result;
    }

    public final void showLogo() {
        // The channel logo and its background are drawn before the superclass logo sequence runs.
        SkillShop.drawImages(getLogoUrl(), getBgColor());
        super.showLogo();
    }

    /**
     * Same lookup as getMoreGamesUrl, reading the logo column.
     */
    private String[] getLogoUrl() {
        String logoImageUrl = null;
        String cid = Launcher.getAppProperty2("CID");
        int i = 0;
        for (; i < channelTable.length; i++) {
            if (cid.equals(channelTable[i][0])) {
                if (GameUtils.isNotBlank(channelTable[i][2])) {
                    logoImageUrl = channelTable[i][2];
                }
                break;
            }
        }
        // Wraps the path in a one-element array. The result is null when CID has no row or the
        // logo column is blank, as for "03".
        if (logoImageUrl != null) {
            return new String[] { logoImageUrl };
        } else {
            return null;
        }
    }

    /**
     * Uses the same first-match scan as getMoreGamesUrl, but parses the fourth column as base-16.
     * For example, "ffffff" becomes 16777215 and "FBB95B" becomes 16496987, wrapped in a
     * one-element array. A blank column or an unknown CID gives null.
     */
    private int[] getBgColor() {
        int[] bgColor = null;
        String cid = Launcher.getAppProperty2("CID");
        int i = 0;
        for (; i < channelTable.length; i++) {
            if (cid.equals(channelTable[i][0])) {
                if (GameUtils.isNotBlank(channelTable[i][3])) {
                    bgColor = new int[] { Integer.parseInt(channelTable[i][3], 16) };
                }
                break;
            }
        }

        return bgColor;
    }

    /**
     * Returns the fee code first and the fixed destination number second.
     */
    public final String[] getSmsPayload() {
        StringBuffer feeCode = new StringBuffer();
        feeCode.append("DN");
        String str = Launcher.getAppProperty2("CID");
        if (GameUtils.isNotBlank(str)) {
            // CID is parsed as a decimal number and used directly as an index into channelIds, not
            // as a row of channelTable. For example, "05" becomes 5 and gives channelIds[5], so
            // the fee code is "DN1JE". The number must be within the array's range.
            int index = Integer.parseInt(str);
            feeCode.append(channelIds[index]);
        } else {
            // A blank CID still yields a payload, with placeholder text after the "DN" prefix.
            feeCode.append("暂无ChanelId");
        }

        return new String[] { feeCode.toString(), "1065800000" };
    } 
    
}
