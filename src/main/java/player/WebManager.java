package player;

/**
 * Web 监听管理：Licence 加载成功且 webMode 为 2 时注册回调，释放时销毁
 */
public class WebManager {
    private Object callback;

    public void register(Object callback) {
        this.callback = callback;
    }

    public void destroy() {
        callback = null;
    }
}
