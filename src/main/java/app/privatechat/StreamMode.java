package app.privatechat;

/**
 * 推流模式
 *
 * 单流模式: SINGLE_RTC, SINGLE_RTMP
 * 双流模式: RTC_RTC, RTC_RTMP, RTMP_RTMP, RTMP_RTC
 * 特殊模式: PRIVATE_CHAT, LOCAL_PREVIEW, NONE
 */
public enum StreamMode {

    /** 无 */
    NONE(0),

    /** 单RTC推流 - 单流RTC模式 */
    SINGLE_RTC(1),

    /** 单RTMP推流 - 单流RTMP模式 */
    SINGLE_RTMP(2),

    /** 双流RTC+RTC - 双流RTC模式 */
    RTC_RTC(3),

    /** 双流RTC+RTMP - 双流混合模式1 */
    RTC_RTMP(4),

    /** 双流RTMP+RTMP - 双流RTMP模式 */
    RTMP_RTMP(5),

    /** 双流RTMP+RTC - 双流混合模式2 */
    RTMP_RTC(6),

    /** 私聊连麦 - 私聊连麦推流 */
    PRIVATE_CHAT(7),

    /** 仅本地预览 - 仅本地预览，不推流 */
    LOCAL_PREVIEW(8);

    public final int code;

    StreamMode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * 通过code反向查找
     *
     * @param code state值
     * @return 对应的StreamMode，未找到返回NONE
     */
    public static StreamMode fromCode(int code) {
        for (StreamMode mode : values()) {
            if (mode.code == code) {
                return mode;
            }
        }
        return NONE;
    }

    /**
     * 是否为双流模式
     *
     * @return true表示双流模式
     */
    public boolean isDualStream() {
        return this == RTC_RTC || this == RTC_RTMP
                || this == RTMP_RTMP || this == RTMP_RTC;
    }

    /**
     * 是否为私聊模式
     *
     * @return true表示私聊模式
     */
    public boolean isPrivateChat() {
        return this == PRIVATE_CHAT;
    }

    /**
     * 是否为仅预览模式
     *
     * @return true表示仅预览（不推流）
     */
    public boolean isLocalPreview() {
        return this == LOCAL_PREVIEW;
    }

    /**
     * 检查code是否为双流模式
     *
     * @param code state值
     * @return true表示双流模式
     */
    public static boolean isDualStreamCode(int code) {
        return code == RTC_RTC.getCode() || code == RTC_RTMP.getCode()
                || code == RTMP_RTMP.getCode() || code == RTMP_RTC.getCode();
    }

    /**
     * 检查code是否为双流模式 (静态方法)
     *
     * <p>等效于 {@link #isDualStreamCode(int)}
     *
     * @param code state值
     * @return true表示双流模式
     */
    public static boolean isDualStreamOfCode(int code) {
        return fromCode(code).isDualStream();
    }

    /**
     * 检查code是否为私聊或预览模式
     *
     * @param code state值
     * @return true表示私聊或预览模式
     */
    public static boolean isPrivateOrPreviewCode(int code) {
        StreamMode mode = fromCode(code);
        return mode == PRIVATE_CHAT || mode == LOCAL_PREVIEW;
    }

    /**
     * 获取所有模式
     *
     * @return 所有StreamMode数组
     */
    public static StreamMode[] allModes() {
        return new StreamMode[] {
            NONE, SINGLE_RTC, SINGLE_RTMP, RTC_RTC, RTC_RTMP,
            RTMP_RTMP, RTMP_RTC, PRIVATE_CHAT, LOCAL_PREVIEW
        };
    }

}
