package privatechat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import logging.Logger;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.RtcConnection;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineEx;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import model.ChannelInfo;

/**
 * 统一的频道管理器，负责管理主频道和副频道的生命周期
 */
public class ChannelManager extends SingletonBase{
	public ChannelListener listener;
	// ==================== 类成员基础信息 ====================
	public RtcEngine rtcEngine; // 主引擎
	public RtcEngineEx rtcEngineEx; // 扩展引擎
	public RtcConnection secondaryConnection; // 副频道连接
	public Context context;
	public ChannelInfo mainChannel, secondaryChannel;
	public int playMode = 0;
	public volatile boolean forceLeaving = false; // 强制离开标志
	public boolean secondaryJoined = false;

	// 副频道离开中标志
	public volatile boolean leavingSecondaryChannel = false;

	// 副频道离开中时待加入的频道
	public ChannelManager.PendingJoin pendingJoin = null;
	public String currentChannelId = null;

	public volatile String currentRoomId = "";  // 当前房间ID（用于超时任务校验）
	public final Map channelMap = new ConcurrentHashMap<>();
	public EventManager eventDispatcher = EventManager.getInstance();
	public Handler mainHandler = new Handler(Looper.getMainLooper());

	public static class PendingJoin {
		public String channelId;
		public String token;
		public int uid;
		public ChannelInfo.ChannelRole options;
		public PendingJoin(String channelId, String token, int uid, ChannelInfo.ChannelRole options) {
			this.channelId = channelId;
			this.token = token;
			this.uid = uid;
			this.options = options;
		}
	}

	/**
	 * 加入副频道（PK模式，允许用户选择上麦角色）
	 */
	public int joinSecondaryChannel(String channelId, String token, int uid, ChannelInfo.ChannelRole options) {
		Logger.log("PKV2-DIAG", "\ud83d\udd25\ud83d\udd25\ud83d\udd25 [DIAG-005] Native\u6536\u5230joinSecondaryChannel\u8c03\u7528");
		Logger.log("PKV2-DIAG", "  - channelId: " + channelId);
		Logger.log("PKV2-DIAG", "  - uid: " + uid);
		Logger.log("PKV2-DIAG", "  - isInitialized: " + isInitialized());
		Logger.log("PKV2-DIAG", "  - rtcEngine: " + (rtcEngine != null ? "\u5b58\u5728" : "null"));

		if (!isInitialized() || rtcEngine == null) {
			Logger.error("ChannelManager not initialized");
			return 3;
		}

		if (channelId == null || channelId.isEmpty()) {
			Logger.error("\u274c Secondary channel ID is null or empty");
			return 2;
		}

		if (token == null || token.trim().isEmpty()) {
			Logger.error("\u274c Secondary channel token is null or empty");
			return 2;
		}


		Logger.info("\ud83c\udfaf === \u5f00\u59cb\u52a0\u5165\u526f\u9891\u9053\uff08PK\u6a21\u5f0f\uff0cEx\u63a5\u53e3\uff09===");
		Logger.info("\ud83c\udfaf \u526f\u9891\u9053ID: " + channelId);
		Logger.info("\ud83c\udfaf \u526f\u7528\u6237ID: " + uid);
		Logger.info("\ud83c\udfaf \u526fToken: " + "***(" + token.length() + ")");
		Logger.info("\ud83c\udfaf \u89d2\u8272: " + (options != null ? options : "AUDIENCE"));
		Logger.info("\ud83c\udfaf isLeavingSecondaryChannel: " + leavingSecondaryChannel);

		// 检测并强制重置卡死的leavingSecondaryChannel标志
		if (leavingSecondaryChannel) {
			// 标志为true，但secondaryChannel和secondaryConnection都已清空：
			// 强制重置标志并继续加入新频道
			if (this.secondaryChannel == null && this.secondaryConnection == null) {
				Logger.warn("PKV2-FIX: [ChannelManager] \ud83d\udd27\ud83d\udd27\ud83d\udd27 \u68c0\u6d4b\u5230isLeavingSecondaryChannel=true\u4f46\u526f\u9891\u9053\u8d44\u6e90\u5df2\u6e05\u7a7a\uff01");
				Logger.warn("PKV2-FIX: [ChannelManager] \ud83d\udd27 \u8fd9\u53ef\u80fd\u662f\u56e0\u4e3apending\u56de\u8c03\u88abremoveCallbacksAndMessages\u6e05\u9664\u4e86");
				Logger.info("PKV2-FIX: [ChannelManager] \u2705 \u5f3a\u5236\u91cd\u7f6eisLeavingSecondaryChannel=false\u5e76\u7ee7\u7eed\u52a0\u5165");
				leavingSecondaryChannel = false;
				currentChannelId = null;
				// 继续执行后续加入逻辑，不return
			} else {
				// 标志为true且资源存在，说明确实在离开中：保存待加入频道，1秒后检查是否超时
				Logger.warn("PKV2-FIX: [ChannelManager] \u23f3 \u526f\u9891\u9053\u6b63\u5728\u79bb\u5f00\u4e2d\uff0c\u8bbe\u7f6e\u7b49\u5f85\u56de\u8c03");
				Logger.warn("PKV2-FIX: [ChannelManager] \u23f3 \u7b49\u5f85\u79bb\u5f00\u5b8c\u6210\u540e\u518d\u52a0\u5165\u9891\u9053: " + channelId);
				pendingJoin = new ChannelManager.PendingJoin(channelId, token, uid, options);
				String savedRoomId = currentRoomId;
				if (this.mainHandler != null) {
					this.mainHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (!savedRoomId.equals(ChannelManager.getCurrentRoomId(ChannelManager.this))) {
								Logger.warn("PKV2-FIX: [ChannelManager] \ud83d\udeab \u8d85\u65f6\u4efb\u52a1\u88ab\u53d6\u6d88\uff08\u623f\u95f4\u5df2\u5207\u6362: " + savedRoomId + " \u2192 " + ChannelManager.getCurrentRoomId(ChannelManager.this) + "\uff09");
								return;
							}
							if (ChannelManager.isLeavingSecondaryChannel(ChannelManager.this)) {
								Logger.warn("PKV2-FIX: [ChannelManager] \u26a0\ufe0f \u7b49\u5f85\u79bb\u5f00\u8d85\u65f6(1s)\uff0c\u5f3a\u5236\u91cd\u7f6e\u72b6\u6001");
								ChannelManager.setLeavingSecondaryChannel(ChannelManager.this, false);
								ChannelManager.setCurrentChannelId(ChannelManager.this, null);
								ChannelManager.reconnect(ChannelManager.this);
							}
						}
					}, 1000);
				}
				return 0;
			}
		}

		try {
			if (this.secondaryChannel != null && channelId.equals(this.secondaryChannel.getChannelId())) {
				// 当前副频道已经在处理同一个频道，不执行重复加入操作
				Logger.info("\ud83d\udd0d\ud83d\udd0d\ud83d\udd0d \u526f\u9891\u9053\u91cd\u590d\u52a0\u5165\u68c0\u67e5:");
				Logger.info("  \u5f53\u524dsecondaryChannel: \u5b58\u5728");
				Logger.info("  channelId\u5339\u914d: " + channelId);
				Logger.info("  secondaryChannel.isJoined(): " + this.secondaryChannel.isJoined());
				Logger.info("  secondaryConnection: " + (this.secondaryConnection != null ? "\u5b58\u5728" : "null"));
				Logger.warn("\ud83d\udeab\ud83d\udeab\ud83d\udeab \u8df3\u8fc7\u91cd\u590d\u52a0\u5165\uff1a\u526f\u9891\u9053\u5df2\u5728\u5904\u7406\u9891\u9053 " + channelId);
				Logger.warn("\ud83d\udeab \u907f\u514d\u91cd\u590d\u521b\u5efasecondaryChannel\u548ceventHandler");
				Logger.warn("\ud83d\udeab \u907f\u514dEventHandler\u5730\u5740\u53d8\u5316\u5bfc\u81f4\u56de\u8c03\u5931\u6548");
				return 0;
			}
			
			// 仅在加入新频道时清理旧状态
			if (this.secondaryChannel != null && !channelId.equals(this.secondaryChannel.getChannelId())) {
				Logger.warn("\u26a0\ufe0f \u526f\u9891\u9053\u5df2\u52a0\u5165\u4e0d\u540c\u9891\u9053\uff0c\u5148\u79bb\u5f00: " + this.secondaryChannel.getChannelId() + " -> " + channelId);
				this.leaveSecondaryChannel();
				// 离开后重置状态
				this.secondaryJoined = false;
			}

			// 需要重新加入新频道
			// 确保secondaryJoined标志已重置
			this.secondaryJoined = false;

			// 创建多频道连接
			this.secondaryConnection = new RtcConnection();
			this.secondaryConnection.channelId = channelId;
			this.secondaryConnection.localUid = uid;
			Logger.info("\ud83c\udfaf \u521b\u5efaRtcConnection\u5bf9\u8c61");
			Logger.info("\ud83c\udfaf Connection.channelId: " + this.secondaryConnection.channelId);
			Logger.info("\ud83c\udfaf Connection.localUid: " + this.secondaryConnection.localUid);

			// 创建副频道信息
			this.secondaryChannel = new ChannelInfo(channelId, token, uid, "secondary");
			this.secondaryChannel.setRole(options != null ? options : ChannelInfo.ChannelRole.AUDIENCE);
			this.secondaryChannel.setConnection(this.secondaryConnection);
			
			// 配置频道媒体选项
			ChannelMediaOptions channelMediaOptions = new ChannelMediaOptions();
			
			// 默认不自动订阅任何流
			channelMediaOptions.autoSubscribeAudio = false;
			channelMediaOptions.autoSubscribeVideo = false;

			if (this.secondaryChannel.getRole() == ChannelInfo.ChannelRole.BROADCASTER) {
				// 主播角色：双向交互
				channelMediaOptions.clientRoleType = 1;
				channelMediaOptions.publishMicrophoneTrack = true;
				channelMediaOptions.publishCameraTrack = true;
				Logger.info("\ud83c\udfad \u526f\u9891\u9053\u52a0\u5165\u89d2\u8272: BROADCASTER");
			} else {
				// 观众角色：不发布，低延时
				channelMediaOptions.clientRoleType = 2;
				channelMediaOptions.audienceLatencyLevel = 1;
				channelMediaOptions.publishCameraTrack = false;
				channelMediaOptions.publishMicrophoneTrack = false;
				Logger.info("\ud83c\udfad \u526f\u9891\u9053\u52a0\u5165\u89d2\u8272: AUDIENCE - \u6781\u901f\u76f4\u64ad(LOW_LATENCY)");
			}
			
			// 使用RtcEngineEx接口加入副频道
			Logger.info("\ud83c\udfaf \u4f7f\u7528joinChannelEx\u6269\u5c55\u63a5\u53e3");
			Logger.info("\ud83c\udfaf \u81ea\u52a8\u8ba2\u9605\u97f3\u89c6\u9891: true");

			// 先注册到channelMap
			this.channelMap.put("secondary", this.secondaryChannel);

			// 标记为尚未加入
			this.secondaryChannel.setJoined(false);

			// 使用单引擎的joinChannelEx接口
			int result = -1;
			if (this.rtcEngineEx != null) {
				result = this.rtcEngineEx.joinChannelEx(token, this.secondaryConnection, channelMediaOptions, this.rtcEventHandler);
			} else {
				Logger.error("\u274c RtcEngineEx\u4e0d\u53ef\u7528\uff0c\u65e0\u6cd5\u52a0\u5165\u526f\u9891\u9053");
				// 引擎不可用，清空副频道对象
				this.secondaryChannel = null;
				this.secondaryConnection = null;
				this.channelMap.remove("secondary");
				return 7;
			}

			if (result == 0) {
				Logger.info("\u2705 \u526f\u9891\u9053joinChannelEx\u547d\u4ee4\u53d1\u9001\u6210\u529f");
				Logger.info("\u2705 \u9891\u9053: " + channelId + ", \u89d2\u8272: " + this.secondaryChannel.getRole());
				Logger.info("\u2705 \u4f7f\u7528\u5355\u5f15\u64cejoinChannelEx\u63a5\u53e3");
				Logger.info("\u2705 \u7b49\u5f85onJoinChannelSuccess\u56de\u8c03...");

				// 使用主线程Handler延迟50ms触发副频道远端视频订阅，给SDK时间稳定频道状态
				Logger.info("\ud83d\udd25 [\u65b9\u6848E] \u51c6\u5907\u7acb\u5373setupRemoteVideo\uff0850ms\u540e\uff0c\u786e\u4fddSDK\u72b6\u6001\u7a33\u5b9a\uff09");

				if (this.mainHandler != null) {
					this.mainHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							ChannelManager.setupSecondaryRemoteVideoStatic(ChannelManager.this, channelId, uid);
						}
					}, 50);

				} else {
					// 后备：如果mainHandler不存在，使用新Handler
					Handler fallbackHandler = new Handler(Looper.getMainLooper());
					fallbackHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							ChannelManager.setupSecondaryRemoteVideoStatic(ChannelManager.this, channelId, uid);
						}
					}, 50);
				}

				return result;
			} else {
				Logger.error("\u274c \u526f\u9891\u9053joinChannelEx\u5931\u8d25");
				Logger.error("\u274c \u9519\u8bef\u7801: " + result + " (" + describeErrorCode(result) + ")");
				Logger.error("\u274c \u9891\u9053: " + channelId);
				Logger.error("\u274c \u8fd9\u901a\u5e38\u8868\u793atoken/\u6743\u9650\u95ee\u9898");
				// 清空副频道对象
				this.secondaryChannel = null;
				this.secondaryConnection = null;
				this.channelMap.remove("secondary");
				return result;
			}

		} catch(Exception e) {
			Logger.exception("\u274c \u4f7f\u7528joinChannelEx\u52a0\u5165\u526f\u9891\u9053\u5f02\u5e38", e);
			Logger.error("\u274c \u9891\u9053: " + channelId + ", UID: " + uid);
			// 清空副频道对象
			this.secondaryChannel = null;
			this.secondaryConnection = null;
			this.channelMap.remove("secondary");
			return 1;
		}
	}

}
