/*
 * Coordinates one device's part in a media room. It records the user's own audio, or audio with
 * video, and plays other users' audio or video streams. All state sits in one lazily built
 * instance: the recording state, the user and room ids, and a map from each remote user id to an
 * HDStreamElement. Each remote user's decoder processes are keyed by the same id. Room ids are
 * always prefixed with the AES code derived in setAppId, so setAppId has to succeed before any
 * room call. Any call that names a room other than the current listen room switches HDNetHelper to
 * it and first stops and clears every stream.
 */
package hd.hdmedia;

import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.SurfaceView;

import hd.hdmedia.HDAudioCodecNativeHelper.HDAudioCodecType;
import hd.hdmedia.HDStreamElement.HDStreamStatus;
import hd.hdmedia.HDVideoCodecNativeHelper.HDVideoCodecType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HDMediaModule {
	
	/**
	 * Built once by getInstance under the class lock; its constructor starts the status send loop,
	 * so the loop starts with the first getInstance call.
	 */
	private static HDMediaModule _hdMediaModule = null;
	// The media, config and metrics server; the environment variable HDMEDIA_SERVER overrides it.
	protected static final String SERVER_HOST = "203.0.113.10";
	
	//接口回调
	public interface HDRoomStatusListener{
		/**
		 * Handed to HDRoomStatusHelper by setRoomStatusListener; nothing in this class calls it
		 * directly.
		 */
		public void roomStatusChanged(String roomId, String userId, boolean isVideoPlay, boolean isAudioPlay,HDEvent event);
	}

	protected String _appId;
	/**
	 * Derived from the app id by HDSecret; every room argument is turned into this code, an
	 * underscore and the room, e.g. code K and room r1 give K_r1.
	 */
	protected String _appIdAes;
	/**
	 * Prefixed room that this user records into; it is passed to setSelf and to the encoder
	 * processes.
	 */
	protected String _roomId;
	/**
	 * Own user id, refreshed by every call that takes one; own encoder processes are created and
	 * deleted under this key.
	 */
	protected String _userId;
	/**
	 * Recording state, which starts as UNDOING; each start method switches on it and stops the
	 * other recording before beginning.
	 */
	protected HDMediaModuleStatus _currentStatus = HDMediaModuleStatus.HD_MEDIA_MODULE_STATUS_UNDOING;
	/**
	 * Prefixed room whose streams fill _streamMap; a different room in any play, stop or bind call
	 * replaces it and empties the map.
	 */
	protected String _currentListenRoom;
	/**
	 * Remote streams keyed by user id; an entry is removed only when its stop call reports that it
	 * was playing, or when the whole map is cleared.
	 */
	protected Map<String,HDStreamElement> _streamMap;
	protected float _audioPlayLatency;
	protected float _audioMaxLatency;
	/**
	 * Passed with _videoMaxLatency as plain floats into each HDVideoPlayer when bindViewToUserId
	 * or bindPreview builds it, so later setter calls only affect players built afterwards.
	 */
	protected float _videoPlayLatency;
	protected float _videoMaxLatency;
	/**
	 * In bit/s; the same value goes to the encoders and the decoders.
	 */
	protected int _audioBitRate = 26000;
	protected int _videoBitRate = 300000;
	/**
	 * In Hz; it has no setter, and HDAudioRecorder.getInstance is always called with it.
	 */
	protected int _sampleRate = 16000;
	/**
	 * Frame size handed with _videoHeight to every HDVideoPlayer built here.
	 */
	protected int _videoWidth = 480;
	protected int _videoHeight = 360;
	private int _useMediaCodec;//0-不用 1-用
	
	//surfaceview & player
	protected SurfaceView preview ;
	/**
	 * Set by bindPreview and cleared by stopVideoRecord, so every video recording needs a fresh
	 * bindPreview before capture can start.
	 */
	protected HDVideoPlayer prePlayer;
	
	/**
	 * True while a video recording has been started without a bound preview; bindPreview then
	 * starts the capture and clears it, and stopVideoRecord clears it too.
	 */
	private boolean _needRecord;
	
	/**
	 * Event kinds carried to HDRoomStatusListener; none is raised in this class.
	 */
	public enum HDEvent{
	    HD_EVENT_UNKNOWN_ERROR               ,
        HD_EVENT_ERROR_NO_APPID              ,
        HD_EVENT_NEW_STREAM                  ,
        HD_EVENT_LOST_STREAM                 ,
        HD_EVENT_FIRST_VIDEO_FRAME           ,
        HD_EVENT_PLAY_STATUS_CHANGED         ,
        HD_EVENT_AUDIO_RECORD_ERROR_INVALID_OPERATION            ,
        HD_EVENT_AUDIO_RECORD_ERROR_BAD_VALUE
	}
	
	/**
	 * UNINIT is never assigned in this class; if the state held it, both start methods would reach
	 * their default case and return false.
	 */
	private enum HDMediaModuleStatus{
			HD_MEDIA_MODULE_STATUS_UNINIT,
			HD_MEDIA_MODULE_STATUS_UNDOING,
			HD_MEDIA_MODULE_STATUS_AUDIORECORD,
			HD_MEDIA_MODULE_STATUS_VIDEORECORD
	}
	
	/**
	 * Private, so instances come only from getInstance; sets the starting latencies and an empty
	 * stream map, then starts the status loop toward SERVER_HOST.
	 */
	private HDMediaModule(){
		_audioPlayLatency = 0.5f;
		_audioMaxLatency = 2f;
		_videoPlayLatency = 2.0f;
		_videoMaxLatency = 3f;
		_streamMap = new HashMap<String,HDStreamElement>();
		_needRecord = false;
		HDRoomStatusHelper.getInstance().startSendLoop(SERVER_HOST);
	}
	
	/**
	 * The check and the creation both happen inside the class lock, so concurrent first calls
	 * still produce a single instance.
	 */
	public static HDMediaModule getInstance(){
		synchronized(HDMediaModule.class) { 
			if(_hdMediaModule == null)
			{
				_hdMediaModule=new HDMediaModule();
			}
		}
		return _hdMediaModule;
	}
	
	//设置服务端分配的id
	public void setAppId(String nId) throws IllegalArgumentException{
		//参数长度判断
		if(_appId == null){
			// Passes only while _appId is unset and the id has exactly 16 characters; a null id
			// throws NullPointerException here. On success it derives the AES code, requests the
			// config with it and starts the native network, and every later call throws.
			if(nId.length() == 16){
				_appId = nId;
				_appIdAes = HDSecret.getAesCode(nId);
				HDMediaConfigHelper.getInstance().getConfig(_appIdAes);
				HDNetHelper.getInstance().initNativeNet();
			}else{
				throw new IllegalArgumentException("appId's length is not 16");
			}
		}else{
			//exception
			throw new IllegalArgumentException("appId is null");
		}
	}

	/**
	 * Hands over _roomId and _userId as they are at this moment, so before any start call both are
	 * null.
	 */
	public void setRoomStatusListener(HDRoomStatusListener listener){
		HDRoomStatusHelper.getInstance().setRoomAndUser(_roomId, _userId);
		HDRoomStatusHelper.getInstance().setListener(listener);
	}
	
	//开始语音录制
	public boolean startAudioRecord(String roomId, String userId) throws Exception{
		// Built before the null check; with a null roomId the method still returns false without
		// changing any state.
		String roomIdReal = _appIdAes + "_" + roomId;
		if(roomId == null || userId == null){
			Log.e("wz-startAudioRecord","roomid or userid is null :roomid is"+roomId+"~userid is "+userId);
			return false;
		}else{
			//更新userid和roomid
			if(_userId == null || _userId.compareTo(userId) != 0){
				Log.d("wz-startAudioRecord","diff userid old is "+_userId+"~new is "+userId);
				_userId = userId;
			}
			if(_roomId == null || _roomId.compareTo(roomIdReal) != 0){
				Log.d("wz-startAudioRecord","diff roomid old is "+_roomId+"~new is "+roomIdReal);
				_roomId = roomIdReal;
			}
			// Registers this user and room with the network helper before the encoder is created.
			HDNetHelper.getInstance().setSelf(_userId, _roomId);
			//根据状态做不同的处理
			switch(_currentStatus){
				case HD_MEDIA_MODULE_STATUS_UNDOING:
					break;
				// A second audio start stops the running recorder and frees the encoder first, so
				// processes are replaced rather than stacked.
				case HD_MEDIA_MODULE_STATUS_AUDIORECORD:{
					Log.d("wz-startAudioRecord","is already record restart");
					stopAudioRecord();
					}break;
				// Leaving video recording also frees the video encoder and clears the bound
				// preview.
				case HD_MEDIA_MODULE_STATUS_VIDEORECORD:
					stopVideoRecord();
					break;
				// Reached only for UNINIT.
				default:
					return false;
			}
			//1.起一个编码进程
			HDAudioCodecNativeHelper.getInstance().newCodecProcess(HDAudioCodecType.HD_AUDIO_CODEC_TYPE_ENCODE, _sampleRate,_userId,_roomId,_audioBitRate,HDNetHelper.getInstance(),0);
			//2.打开录音
			HDAudioRecorder.getInstance(_sampleRate).addListener(HDNetHelper.getInstance());
			// The encoder process and the recorder listener are set up before capture starts.
			HDAudioRecorder.getInstance(_sampleRate).startRecord();
			//3.改变状态
			_currentStatus = HDMediaModuleStatus.HD_MEDIA_MODULE_STATUS_AUDIORECORD;
			// The only path that returns true; the state becomes AUDIORECORD only after capture
			// has started.
			return true;
		}
	}
	
	//停止语音录制
	public void stopAudioRecord(){
		// Does nothing unless audio-only recording is running, so it never touches a video
		// recording.
		if(_currentStatus == HDMediaModuleStatus.HD_MEDIA_MODULE_STATUS_AUDIORECORD){
			//改变状态
			_currentStatus = HDMediaModuleStatus.HD_MEDIA_MODULE_STATUS_UNDOING;
			//关掉录音
			HDAudioRecorder.getInstance(_sampleRate).stopRecord();
			//关掉编码线程
			if(_userId != null){
				// Own encoder processes are keyed by own user id.
				HDAudioCodecNativeHelper.getInstance().delCodecProcess(_userId);
			}
		}
	}
	
	//播放其他人的语音---switch
	public void startAudioPlay(String roomId,ArrayList<String> userIds,String myUserId) throws Exception{
		// Reconciles the map with userIds. Example: map {a: audio, b: video} and list [b, c] gives
		// this: a is stopped and removed; b has its video and both decoders stopped, then gets a
		// new audio decoder and audio play; c gets a new element, decoder and play. An entry
		// outside the list that isn't playing audio stays.
		String roomIdReal = _appIdAes + "_" + roomId;
		//更新userid
		if(_userId == null || myUserId.compareTo(_userId) != 0){
			_userId = myUserId;
			HDNetHelper.getInstance().setMyId(_userId);
		}
		//判断播放房间是否更新了，如果更新了就把之前的房间都关闭
		if(_currentListenRoom == null || _currentListenRoom.compareTo(roomIdReal) != 0){
			_currentListenRoom = roomIdReal;
			HDNetHelper.getInstance().changeRoom(_currentListenRoom);
			// Called after changeRoom, so none of the old room's streams survive into the new one.
			stopAndClearAll();
		}
		//停掉原有的不监听的用户
		ArrayList<String> delList = new ArrayList<String>();
		if(_streamMap.size()>0){
			//关掉原有不在新列表里的其他人语音
			Iterator<Map.Entry<String,HDStreamElement>> iter=_streamMap.entrySet().iterator();
			while(iter.hasNext()){
				Map.Entry<String,HDStreamElement> entry=iter.next();
				if(!userIds.contains(entry.getKey())){
					// stopAudioPlay() returns true only for a stream that was playing audio; its
					// decoder is freed and the entry dropped. Otherwise it stays in the map, for
					// example when it still holds something else.
					if(entry.getValue().stopAudioPlay()){
						HDAudioCodecNativeHelper.getInstance().delCodecProcess(entry.getKey());
						delList.add(entry.getKey());
					}
				}
			}
		}
		if(delList.size() > 0){
			for(int pos = 0;pos < delList.size();pos++){
				_streamMap.remove(delList.get(pos));
			}
		}
		//播放新的用户列表并更新
		for(int i = 0;i < userIds.size();i++){
			// Own id in the list is logged and skipped, never played.
			if(userIds.get(i).compareTo(myUserId) == 0){
				Log.e("wz-mediaModule","the userId that want to play is equal to myId :"+myUserId);
				continue;
			}
			String playUserId = userIds.get(i);
			if(!_streamMap.containsKey(playUserId)){
				_streamMap.put(playUserId, new HDStreamElement(playUserId));
			}
			// A user playing video has both decoders freed here, and a new audio decoder is built
			// in the next block.
			if(_streamMap.get(playUserId).getCurrentStatus() == HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAY || _streamMap.get(playUserId).getCurrentStatus() == HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAYWITHOUTVIEW){
				//正在播放视频时先停掉视频和对应的解码进程
				_streamMap.get(playUserId).stopVideoPlay();
				HDAudioCodecNativeHelper.getInstance().delCodecProcess(playUserId);
				HDVideoCodecNativeHelper.getInstance().delCodecProcess(playUserId);
			}
			// A user already playing audio keeps its decoder, so repeating the same list creates
			// nothing new.
			if(_streamMap.get(playUserId).getCurrentStatus() != HDStreamStatus.HD_STREAM_STATUS_AUDIOPLAY){
				//新建解码进程
				HDAudioCodecNativeHelper.getInstance().newCodecProcess(HDAudioCodecType.HD_AUDIO_CODEC_TYPE_DECODE, _sampleRate, playUserId, roomIdReal,_audioBitRate, HDNetHelper.getInstance(),0);
				//新的开始播放
				_streamMap.get(playUserId).startAudioPlay();
			}
		}
	}
	//播放其他人的语音---single
	public void startAudioPlay(String roomId,String playUserId,String myUserId) throws Exception{
		// Unlike the list version, no other stream is stopped. The own-id check comes before the
		// room check, so passing own id leaves the listen room unchanged.
		String roomIdReal = _appIdAes + "_" + roomId;
		//更新userid
		if(_userId == null || myUserId.compareTo(_userId) != 0){
			_userId = myUserId;
			HDNetHelper.getInstance().setMyId(_userId);
		}
		if(playUserId.compareTo(myUserId) == 0){
			Log.e("wz-mediaModule","the userId that want to play is equal to myId :"+myUserId);
			return;
		}
		//判断播放房间是否更新了，如果更新了就把之前的房间都关闭
		if(_currentListenRoom == null || _currentListenRoom.compareTo(roomIdReal) != 0){
			_currentListenRoom = roomIdReal;
			HDNetHelper.getInstance().changeRoom(_currentListenRoom);
			stopAndClearAll();
		}
		if(!_streamMap.containsKey(playUserId)){
			_streamMap.put(playUserId, new HDStreamElement(playUserId));
		}
		// As in the list version, a user playing video has it and both decoders stopped first, and
		// a user already playing audio keeps the decoder it has.
		if(_streamMap.get(playUserId).stopVideoPlay()){
			HDAudioCodecNativeHelper.getInstance().delCodecProcess(playUserId);
			HDVideoCodecNativeHelper.getInstance().delCodecProcess(playUserId);
		}
		if(_streamMap.get(playUserId).getCurrentStatus() != HDStreamStatus.HD_STREAM_STATUS_AUDIOPLAY){
			//新建解码进程
			HDAudioCodecNativeHelper.getInstance().newCodecProcess(HDAudioCodecType.HD_AUDIO_CODEC_TYPE_DECODE, _sampleRate, playUserId, roomIdReal,_audioBitRate, HDNetHelper.getInstance(),0);
			//新的开始播放
			_streamMap.get(playUserId).startAudioPlay();
		}
	}
	
	//停止播放语音---指定用户
	public void stopAudioPlay(String roomId,String userId,String myUserId){
		// A room change here clears every stream, not only this user's; a user found but not
		// playing audio stays in the map.
		String roomIdReal = _appIdAes + "_" + roomId;
		//更新userid
		if(_userId == null || myUserId.compareTo(_userId) != 0){
			_userId = myUserId;
			HDNetHelper.getInstance().setMyId(_userId);
		}
		//判断房间
		if(_currentListenRoom == null || _currentListenRoom.compareTo(roomIdReal) != 0){
			_currentListenRoom = roomIdReal;
			HDNetHelper.getInstance().changeRoom(_currentListenRoom);
			stopAndClearAll();
		}
		if(_streamMap.containsKey(userId)){
			//停掉语音播放线程，关掉语音解码进程
			if(_streamMap.get(userId).stopAudioPlay()){
				HDAudioCodecNativeHelper.getInstance().delCodecProcess(userId);
				_streamMap.remove(userId);
			}
		}
	}
	
	//停止播放语音---全部用户
	public void stopAudioPlay(){
		// Removal goes through iter.remove, which is allowed during iteration, unlike the deferred
		// list used elsewhere.
		Iterator<Map.Entry<String,HDStreamElement>> iter = _streamMap.entrySet().iterator();
		while(iter.hasNext()){
			Map.Entry<String,HDStreamElement> entry = iter.next();
			// Only the streams that were playing audio have their decoder freed and are dropped;
			// video streams stay.
			if(entry.getValue().stopAudioPlay()){
				HDAudioCodecNativeHelper.getInstance().delCodecProcess(entry.getKey());
				iter.remove();
			}
		}
	}
	
	//开始录制视频
	public boolean startVideoRecord(String roomId,String userId) throws Exception{
		// Follows the same id and state steps as startAudioRecord, then starts a video encoder and
		// an audio encoder.
		String roomIdReal = _appIdAes + "_" + roomId;
		if(roomId == null || userId == null){
			return false;
		}else{
			//更新userid和roomid
			if(_userId == null || _userId.compareTo(userId) != 0){
				_userId = userId;
			}
			if(_roomId == null || _roomId.compareTo(roomIdReal) != 0){
				_roomId = roomIdReal;
			}
			HDNetHelper.getInstance().setSelf(_userId, _roomId);
			//根据状态做不同的处理
			switch(_currentStatus){
				case HD_MEDIA_MODULE_STATUS_UNDOING:
					break;
				case HD_MEDIA_MODULE_STATUS_AUDIORECORD:
					stopAudioRecord();
					break;
				case HD_MEDIA_MODULE_STATUS_VIDEORECORD:
					stopVideoRecord();
					break;
				default:
					return false;
			}
			//重置状态
			HDNetHelper.getInstance().resetStatus();
			//根据是否useMediaCodec回调不同的接口
			_useMediaCodec = -1;
			if(_useMediaCodec > 0){
				HDNetHelper.getInstance().setUserMediaCodec(_useMediaCodec);
			}else{
				//1.起一个视频编码进程
				HDVideoCodecNativeHelper.getInstance().newCodecProcess(_userId, _roomId, HDVideoCodecType.HD_VIDEO_CODEC_TYPE_ENCODE,HDNetHelper.getInstance());
			}
			//2.起一个音频编码进程
			HDAudioCodecNativeHelper.getInstance().newCodecProcess(HDAudioCodecType.HD_AUDIO_CODEC_TYPE_ENCODE, _sampleRate, _userId, _roomId,_audioBitRate, HDNetHelper.getInstance(),1);
			//3.打开摄像头录像
			HDVideoRecorder.getInstance().setDataCallback(HDNetHelper.getInstance());
			//4.录音
			HDAudioRecorder.getInstance(_sampleRate).addListener(HDNetHelper.getInstance());
			//5.改变状态->视频录制
			_currentStatus = HDMediaModuleStatus.HD_MEDIA_MODULE_STATUS_VIDEORECORD;
			//6.录制前的预览
			if(prePlayer != null && preview != null ){
				// With a preview bound, camera and microphone start now.
				HDVideoRecorder.getInstance().startRecord(preview, prePlayer);
				HDAudioRecorder.getInstance(_sampleRate).startRecord();
				return true;
			}else{
				//除非绑定好了preview 和 player,否则无法录制
				_needRecord = true;
				// False does not mean nothing happened: both encoders, the callbacks and the
				// VIDEORECORD state are already set, and capture starts once bindPreview is
				// called.
				return false;
			}
		}
	}
	
	//停止录制视频
	public void stopVideoRecord(){
		//关闭音视频录像
		HDVideoRecorder.getInstance().stopRecord();
		//关闭录音
		HDAudioRecorder.getInstance(_sampleRate).stopRecord();
		//关闭视频和音频编码进程
		if(_userId != null){
			// Runs whatever the current state is, deleting both encoder processes under the own
			// id.
			HDVideoCodecNativeHelper.getInstance().delCodecProcess(_userId);
			HDAudioCodecNativeHelper.getInstance().delCodecProcess(_userId);
		}
		//更新状态
		if(_currentStatus == HDMediaModuleStatus.HD_MEDIA_MODULE_STATUS_VIDEORECORD ){
			_currentStatus = HDMediaModuleStatus.HD_MEDIA_MODULE_STATUS_UNDOING;
		}
		//更改一下needrecord属性，保证之后一直不被录制
		if(_needRecord){
			_needRecord = false;
		}
		// Dropping the preview means the next startVideoRecord defers until bindPreview is called
		// again.
		preview = null;
		prePlayer = null;
	}

	//播放其他人的视频
	public void startVideoPlay(String roomId,ArrayList<String> userIds,String myUserId) throws Exception{
		// Users already playing video, with or without a view, keep their decoders. Audio-only
		// users lose their audio decoder and get new video and audio decoders. Example: map {a:
		// audio}, list [a] gives a a video decoder, a new audio decoder and video play.
		String roomIdReal = _appIdAes + "_" + roomId;
		//更新userid
		if(_userId == null || myUserId.compareTo(_userId) != 0){
			_userId = myUserId;
			HDNetHelper.getInstance().setMyId(_userId);
		}
		//判断播放房间是否更新了，如果更新了就把之前的房间都关闭
		if(_currentListenRoom == null || _currentListenRoom.compareTo(roomIdReal) != 0){
			_currentListenRoom = roomIdReal;
			HDNetHelper.getInstance().changeRoom(_currentListenRoom);
			stopAndClearAll();
		}
		//停掉原有的不监听的用户
		ArrayList<String> delList = new ArrayList<String>();
		if(_streamMap.size()>0){
			//关掉原有不在新列表里的其他人视频
			Iterator<Map.Entry<String,HDStreamElement>> iter=_streamMap.entrySet().iterator();
			while(iter.hasNext()){
				Map.Entry<String,HDStreamElement> entry=iter.next();
				if(!userIds.contains(entry.getKey())){
					// Entries outside the list that aren't playing video, such as audio-only ones,
					// stay in the map.
					if(entry.getValue().stopVideoPlay()){
						HDAudioCodecNativeHelper.getInstance().delCodecProcess(entry.getKey());
						HDVideoCodecNativeHelper.getInstance().delCodecProcess(entry.getKey());
						delList.add(entry.getKey());
					}
				}
			}
		}
		if(delList.size() > 0){
			for(int pos = 0;pos < delList.size();pos++){
				_streamMap.remove(delList.get(pos));
			}
		}
		//播放新的用户列表并更新
		for(int i = 0;i < userIds.size();i++){
			if(userIds.get(i).compareTo(myUserId) == 0){
				Log.e("wz-mediaModule","the userId that want to play is equal to myId :"+myUserId);
				continue;
			}
			String playUserId = userIds.get(i);
			if(!_streamMap.containsKey(playUserId)){
				_streamMap.put(playUserId, new HDStreamElement(playUserId));
			}
			if(_streamMap.get(playUserId).getCurrentStatus() == HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAY || _streamMap.get(playUserId).getCurrentStatus() == HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAYWITHOUTVIEW){
				//如果已经在播放了就不要再起一个播放进程了
			}else{
				if(_streamMap.get(playUserId).getCurrentStatus() == HDStreamStatus.HD_STREAM_STATUS_AUDIOPLAY){
					//删掉原有的语音进程
					_streamMap.get(playUserId).stopAudioPlay();
					HDAudioCodecNativeHelper.getInstance().delCodecProcess(playUserId);
				}
				//视频解码进程
				HDVideoCodecNativeHelper.getInstance().newCodecProcess(playUserId, roomIdReal,
						HDVideoCodecType.HD_VIDEO_CODEC_TYPE_DECODE,HDNetHelper.getInstance());
				//新建语音解码进程
				HDAudioCodecNativeHelper.getInstance().newCodecProcess(HDAudioCodecType.HD_AUDIO_CODEC_TYPE_DECODE,
						_sampleRate,playUserId,roomIdReal,
						_audioBitRate,HDNetHelper.getInstance(),1);
				//新的开始播放
				_streamMap.get(playUserId).startVideoPlay();
			}
		}
	}
	
	//播放其他人的视频 ---一人一View
	public void startVideoPlay(String roomId,String userId,String myUserId){
		// Throws nothing: an exception from startVideoPlay is printed and the decoders just
		// created are left in place. The own-id check comes before the room switch.
		String roomIdReal = _appIdAes + "_" + roomId;
		//更新userid
		if(_userId == null || myUserId.compareTo(_userId) != 0){
			_userId = myUserId;
			HDNetHelper.getInstance().setMyId(_userId);
		}
		if(userId.compareTo(myUserId) == 0){
			Log.e("wz-mediaModule","the userId that want to play is equal to myId :"+myUserId);
			return;
		}
		//判断播放房间是否更新了，如果更新了就把之前的房间都关闭
		if(_currentListenRoom == null || _currentListenRoom.compareTo(roomIdReal) != 0){
			_currentListenRoom = roomIdReal;
			HDNetHelper.getInstance().changeRoom(_currentListenRoom);
			stopAndClearAll();
		}
		if(!_streamMap.containsKey(userId)){
			_streamMap.put(userId, new HDStreamElement(userId));
		}
		if(_streamMap.get(userId).getCurrentStatus() == HDStreamStatus.HD_STREAM_STATUS_AUDIOPLAY){
			//删掉原有的语音部分
			HDAudioCodecNativeHelper.getInstance().delCodecProcess(userId);
			_streamMap.get(userId).stopAudioPlay();
		}
		// As in the list version, a stream already playing video, with or without a view, keeps its
		// decoders.
		if(_streamMap.get(userId).getCurrentStatus() != HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAY && _streamMap.get(userId).getCurrentStatus() != HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAYWITHOUTVIEW){
			_useMediaCodec = -1;
			//视频解码进程
			HDVideoCodecNativeHelper.getInstance().newCodecProcess(userId, roomIdReal,
					HDVideoCodecType.HD_VIDEO_CODEC_TYPE_DECODE,HDNetHelper.getInstance());
			//新建语音解码进程
			HDAudioCodecNativeHelper.getInstance().newCodecProcess(HDAudioCodecType.HD_AUDIO_CODEC_TYPE_DECODE,
					_sampleRate,userId,roomIdReal,
					_audioBitRate,HDNetHelper.getInstance(),1);
			//新的开始播放
			try {
				_streamMap.get(userId).startVideoPlay();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	//关闭其他人的视频
	public void stopVideoPlay(String roomId,String userId){
		// Unlike the other stop calls, it leaves _userId unchanged; a user found but not playing
		// video stays in the map.
		String roomIdReal = _appIdAes + "_" + roomId;
		//判断房间
		if(_currentListenRoom == null || _currentListenRoom.compareTo(roomIdReal) != 0){
			_currentListenRoom = roomIdReal;
			HDNetHelper.getInstance().changeRoom(_currentListenRoom);
			stopAndClearAll();
		}
		if(_streamMap.containsKey(userId)){
			//停掉视频播放线程，关掉语音和视频解码进程
			if(_streamMap.get(userId).stopVideoPlay()){
				HDAudioCodecNativeHelper.getInstance().delCodecProcess(userId);
				HDVideoCodecNativeHelper.getInstance().delCodecProcess(userId);
				_streamMap.remove(userId);
			}
		}
	}
	
	//全部关闭
	public void stopVideoPlay(){
		// Removal is deferred to after the loop for the same reason as in the list play methods.
		ArrayList<String> delList = new ArrayList<String>();
		Iterator<Map.Entry<String,HDStreamElement>> iter = _streamMap.entrySet().iterator();
		while(iter.hasNext()){
			Map.Entry<String,HDStreamElement> entry = iter.next();
			// Streams playing video, with or without a view, have their decoders freed. Entries whose
			// stop returns false stay in the map.
			if(entry.getValue().stopVideoPlay()){
				HDAudioCodecNativeHelper.getInstance().delCodecProcess(entry.getKey());
				HDVideoCodecNativeHelper.getInstance().delCodecProcess(entry.getKey());
				delList.add(entry.getKey());
			}
		}
		if(delList.size() > 0){
			for(int pos = 0;pos < delList.size();pos++){
				_streamMap.remove(delList.get(pos));
			}
		}
	}
	
	//绑定视频显示的view
	public void bindViewToUserId(String roomId ,String userId,GLSurfaceView videoView,float aspectRatio) throws Exception{
		// A room change is handled before the element is created, so the new player is not wiped
		// by the clear. The player is stored on the element even when nothing plays yet, and it is
		// built with the non-preview flag.
		String roomIdReal = _appIdAes + "_" + roomId;
		//判断房间
		if(_currentListenRoom == null || _currentListenRoom.compareTo(roomIdReal) != 0){
			_currentListenRoom = roomIdReal;
			HDNetHelper.getInstance().changeRoom(_currentListenRoom);
			stopAndClearAll();
		}
		HDVideoPlayer tempPlayer = new HDVideoPlayer(_sampleRate,_videoPlayLatency,_videoMaxLatency,_videoWidth,_videoHeight,videoView,aspectRatio,false,userId);
		if(!_streamMap.containsKey(userId)){
			_streamMap.put(userId, new HDStreamElement(userId));
		}
		_streamMap.get(userId).setPlayer(tempPlayer);
		// GLSurfaceView needs the client version set before setRenderer, and this binds an OpenGL
		// ES 2 context.
		videoView.setEGLContextClientVersion(2); 
		videoView.setRenderer(tempPlayer.getRender());
	}
	
	public void bindPreview(SurfaceView preview_n,GLSurfaceView videoView,float aspectRatio) throws Exception{
		this.preview = preview_n;
		// Built with the preview flag and the own id as it stands now.
		prePlayer = new HDVideoPlayer(_sampleRate,_videoPlayLatency,_videoMaxLatency,_videoWidth,_videoHeight,videoView,aspectRatio,true,_userId);
		videoView.setEGLContextClientVersion(2);
		videoView.setRenderer(prePlayer.getRender());
		// Completes a startVideoRecord that was waiting for a preview, resetting the network
		// status first as startVideoRecord does.
		if(_needRecord == true){
			//开始录制视频
			HDNetHelper.getInstance().resetStatus();
			HDVideoRecorder.getInstance().startRecord(preview, prePlayer);
			HDAudioRecorder.getInstance(_sampleRate).startRecord();
			_needRecord = false;
		}
	}
	
	//转换前后置摄像头
	public int changeCameraPosition() throws Exception{
		// Passes through whatever changeCameraFacing returns.
		return HDVideoRecorder.getInstance().changeCameraFacing();
	}
	
	public void changeTorchStatus(){
		HDVideoRecorder.getInstance().changeFlash();
	}
	
	//aac bit rate
	public void setAudioBitRate(int rate){
		// Only values from 1 to 99 kbit/s are accepted, kept in bit/s. Anything else is silently
		// ignored and the previous value kept.
		if(rate > 0 && rate < 100){
			// Example: 32 becomes 32000, while 0 or 100 leave the old value.
			_audioBitRate = rate * 1000;
		}
	}
	
	//video bit rate
	public void setVideoBitRate(int rate){
		// Only values from 1 to 999 kbit/s are accepted, kept in bit/s. Anything else is silently
		// ignored.
		if(rate > 0 && rate < 1000){
			_videoBitRate = rate * 1000;
		}
	}
	
	//audioPlayLatency
	public void setAudioPlayLatency(float len){
		// Each latency setter keeps its value only inside its open range, here between 0 and 10,
		// and ignores anything else.
		if(len > 0 && len < 10){
			_audioPlayLatency = len;
		}
	}
	//audioMaxLatency
	public void setAudioMaxLatency(float len){
		// Open range between 0 and 100.
		if(len > 0 && len < 100){
			_audioMaxLatency = len;
		}
	}
	//videPlayLatency
	public void setVideoPlayLatency(float len){
		// Open range between 0 and 20.
		if(len > 0 && len < 20){
			_videoPlayLatency = len;
		}
	}
	//videoMaxLatency
	public void setVideoMaxLatency(float len){
		// Open range between 0 and 200.
		if(len > 0 && len < 200){
			_videoMaxLatency = len;
		}
	}
	
	//添加实时获取声音大小
	public float getCurrentVolumes(String strUserName){
		// An unknown user gives 0, the same as a silent stream.
		if(_streamMap.containsKey(strUserName)){
			return _streamMap.get(strUserName).getCurrentVolumes();
		}else{
			return 0;
		}
	}
	//获取缓冲时间
	public float getBufferTime(String strUserName){
		// An unknown user gives 0, the same as an empty buffer.
		if(_streamMap.containsKey(strUserName)){
			return _streamMap.get(strUserName).getBufferTime();
		}else{
			return 0;
		}
	}
	
	/**
	 * Stops every stream, frees the decoders of those that played, and empties the map. Removal is
	 * left to the single clear() after the loop, because removing entries while iterating would
	 * throw ConcurrentModificationException.
	 */
	private void stopAndClearAll(){
		if(_streamMap.size() > 0){
			Iterator<Map.Entry<String,HDStreamElement>> iter = _streamMap.entrySet().iterator();
			while(iter.hasNext()){
					Map.Entry<String,HDStreamElement> entry = iter.next();
					if(entry.getValue().stopAudioPlay()){
						HDAudioCodecNativeHelper.getInstance().delCodecProcess(entry.getKey());
					}
					// A stream playing video also frees its audio decoder, because video play runs
					// one too.
					if(entry.getValue().stopVideoPlay()){
						HDAudioCodecNativeHelper.getInstance().delCodecProcess(entry.getKey());
						HDVideoCodecNativeHelper.getInstance().delCodecProcess(entry.getKey());
					}
			}
		}
		_streamMap.clear();
	}
	
	//获取状态并分发
	protected void getAllStatus(){
		// Sends the audio buffer time for every stream, and the video buffer and both timestamps
		// only for streams playing video; each point is tagged with the own id, the remote id, the
		// listen room and the app id.
		if(_streamMap.size() > 0){
			Iterator<Map.Entry<String,HDStreamElement>> iter = _streamMap.entrySet().iterator();
			while(iter.hasNext()){
				Map.Entry<String,HDStreamElement> entry = iter.next();
				String playUser = entry.getKey();
				//getAudioBufferTime
				float val = entry.getValue().getBufferTime();
				HDRoomStatusHelper.getInstance().setStatusPoints("media.audioBufferTime", val, _userId, playUser,_currentListenRoom,_appId);
				if(entry.getValue().isVideoPlay()){
					//getVideoFrame
					val = entry.getValue().getVideoFrame();
					HDRoomStatusHelper.getInstance().setStatusPoints("media.videoBufferTime", val, _userId, playUser,_currentListenRoom,_appId);
					//getAudioTimeStamp
					val = entry.getValue().getAudioTimeStamp();
					HDRoomStatusHelper.getInstance().setStatusPoints("media.audioTimeStamp", val, _userId, playUser,_currentListenRoom,_appId);
					//getVideoTimeStamp
					val = entry.getValue().getVideoTimeStamp();
					HDRoomStatusHelper.getInstance().setStatusPoints("media.videoTimeStamp", val, _userId, playUser,_currentListenRoom,_appId);
				}
			}
		}else{
			Log.d("wz-getallstatus", "_streamMap is empty");
		}
	}
	
}
