/*
 * Base for the speaking-practice fragments. Once the host activity exists, it builds the scoring
 * engine, a media player, a cache and an image loader, and reads the module, voice, action and
 * book extras from the intent. From these it derives the per-user data folder, the book download
 * folder and a per-module database. loadVoiceData parses the book's voice.xml, keeps the modules
 * whose name matches and loads the chosen voice's exercise files; loadPart turns its result code
 * into host prompts. Reading relays one scoring session into onScored through extractScores.
 * startEvaluation plays a PCM file through a SpeechPlayer whose state messages keep playing
 * current.
 */
package com.galveren.ienglish.speech.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.iflytek.cloud.EvaluatorListener;
import com.iflytek.cloud.EvaluatorResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechEvaluator;
import com.iflytek.ise.result.Result;
import com.iflytek.ise.result.entity.Sentence;
import com.iflytek.ise.result.entity.Word;
import com.iflytek.ise.result.xml.XmlResultParser;
import com.iss.access.BitmapLoader;
import com.iss.access.DbAccess;
import com.galveren.flippedjxb.sdk.Help.BitmapHelp;
import com.galveren.flippedjxb.sdk.SDKClient;
import com.galveren.flippedjxb.sdk.api.FlippedApi;
import com.galveren.flippedjxb.utils.ACache;
import com.galveren.flippedjxb.utils.FileUtil;
import com.galveren.flippedjxb.utils.FlippedjxbUtils;
import com.galveren.ienglish.speech.R;
import com.galveren.ienglish.speech.activity.SpeechActivity;
import com.galveren.ienglish.speech.audio.AudioParams;
import com.galveren.ienglish.speech.audio.SpeechPlayer;
import com.galveren.ienglish.speech.config.SpeechConfig;
import com.galveren.ienglish.speech.listener.MessageListener;
import com.galveren.ienglish.speech.model.ModuleItem;
import com.galveren.ienglish.speech.model.VoiceEntity;
import com.galveren.ienglish.speech.parser.ExerciseLoader;
import com.galveren.ienglish.speech.parser.VoiceXmlParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * 所有的口语模块页面的接口基类
 * 在这里可以先实现一些界面的初始化
 */
public abstract class SpeechBaseFragment extends Fragment implements DbAccess.DbUpgradeListener {
	public DbAccess dbHelper;
	public SpeechEvaluator evaluator;
	public MediaPlayer player = null;
	public BitmapLoader bitmapUtils;
	/**
	 * Created on the first startEvaluation call and reused after that; it forwards message 16,
	 * whose obj is an Integer state, to onPlayerStateChanged.
	 */
	private Handler handler;
	public VoiceEntity exerciseData;
	
	public String resultText;
	/**
	 * Set by loadVoiceData: 2 when voiceName contains "words", otherwise 1; passed on to
	 * ExerciseLoader.
	 */
	public int evalType;
	public String userId;
	public String userDataDir;
	public String bookDownDir;
	public String bookId;
	public String moduleName;

	public String action;
	public String voiceName;
	public String voiceXmlPath;
	public String dataXmlPath;
	public String sourcePath;
	public SpeechConfig speechRecord;
	public String[] wordTexts;
	// 通信接口
	public MessageListener host;

	/**
	 * Set true by resumeEvaluation; cleared when the player reports state 4 or 0, or when
	 * startEvaluation finds no file.
	 */
	public boolean playing =false;
	private String language;
	private String category;
	private String resultLevel;
	
	public ArrayList<ModuleItem> voiceList;// 模块实体集合
	/**
	 * Entries of voiceList whose module name equals moduleName; rebuilt on each loadVoiceData
	 * call, and selectedIndex points into this list.
	 */
	public ArrayList<ModuleItem> matchedVoices = new ArrayList<ModuleItem>();
	// 当前选中的语音模块下标
	public int selectedIndex = 0;
	/**
	 * Null before the first startEvaluation call, which replaces it with a new SpeechPlayer each
	 * time; the stop calls on it sit in try blocks, so a null value is passed over.
	 */
	private SpeechPlayer recorder;
	public ACache cache = null;
	
	public Thread playThread;
	
	public int pendingCount;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement MessageListener; any other activity makes this cast
		// throw ClassCastException.
		host = (MessageListener) activity;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The engine is created with no init listener. Everything below reads the activity and its
		// intent, so the fragment must be attached.
		evaluator = SpeechEvaluator.createEvaluator(getActivity(), null);
		player = new MediaPlayer();
		cache = ACache.get(getActivity());

		bitmapUtils = BitmapHelp.getBitmapUtils(getActivity());
		userId =SDKClient.getService( FlippedApi.class).getUser(getActivity()).getUserID();
		moduleName = getActivity().getIntent().getStringExtra("moduleName");
		voiceName = getActivity().getIntent().getStringExtra("voiceName");
		
		action= getActivity().getIntent().getStringExtra("action");
		// The bookID extra must be present and at least two characters long, or the trimming below
		// throws; e.g. "ab123" becomes "ab1".
		bookId = getActivity().getIntent().getStringExtra("bookID");
		// 去掉 bookID 末尾的两个字符
		bookId =bookId.substring(0, bookId.length()-2);
		// Layout is getSavePath() + "data_cache/<userId>/<bookId>/yypc/". The path ends with a
		// separator, so later paths append directly.
		userDataDir = SDKClient.getService( FlippedApi.class).getSavePath()  +  "data_cache" + File.separator +userId +
                File.separator + bookId + File.separator +  "yypc" + File.separator;
		// Download root for this book: getSavePath() plus the encode32 forms of "bookDown" and of
		// the trimmed bookId, ending with a separator; loadVoiceData builds the same prefix inline
		// to find voice.xml.
		bookDownDir = SDKClient.getService( FlippedApi.class).getSavePath()  + SDKClient.getService( FlippedApi.class).encode32("bookDown") + File.separator +SDKClient.getService( FlippedApi.class).encode32(bookId ) + File.separator ;
		// One database per module: learn.db at version 1, in an encode16-named folder under
		// userDataDir, with this fragment as the upgrade listener.
		dbHelper = DbAccess.create(getActivity(), userDataDir + SDKClient.getService( FlippedApi.class).encode16(moduleName) + "/db", "learn.db", 1, this);

	}

	/**
	 * Returns 1 when the exercise loaded and 4 when ExerciseLoader gave null. Returns 5 when
	 * voice.xml could not be read or parsed, or when no module matched, because
	 * matchedVoices.get(0) then throws and the exception is caught. Needs the fields set in
	 * onActivityCreated.
	 */
	public int loadVoiceData() {
		// Cleared first, so a repeated call does not append the same modules twice.
		matchedVoices.clear();
		try{
			voiceList = VoiceXmlParser.parse(SDKClient.getService( FlippedApi.class).decodeText(FileUtil.readFile(
                    SDKClient.getService( FlippedApi.class).getSavePath()  +
							SDKClient.getService( FlippedApi.class).encode32("bookDown")
							+ File.separator + SDKClient.getService( FlippedApi.class).encode32(bookId) + File.separator + SDKClient.getService( FlippedApi.class).encode32("voice.xml"))));

			for (int i = 0; i < voiceList.size(); i++) {
				ModuleItem module = voiceList.get(i);
				if (module.getModuleName().equals(moduleName)) {
					matchedVoices.add(module);
				}
			}
			if (!TextUtils.isEmpty(voiceName)) {//若传了模块名字，则在多个模块下定位进入指定的那个模块
				// If no entry has that voiceName, selectedIndex keeps its earlier value, which is
				// 0 on first use.
				for (int i = 0; i < matchedVoices.size(); i++) {
					if (matchedVoices.get(i).getVoiceName().equals(
							voiceName)) {
						selectedIndex = i;
						break;
					}
				}
			} else {// 如果没有指定，则进入第一个
				// The first match's voice name is stored back into voiceName, so the paths below
				// use it.
				voiceName = matchedVoices.get(0).getVoiceName();
			}
		}catch(Exception e){
			Logger logger = Logger.getLogger("[语音评测目录解析异常]");
			logger.info(e.getMessage());
			return 5;
		}

		// E.g. "unit1_words" gives evalType 2 and "unit1_dialog" gives 1; the test is a
		// case-sensitive substring match.
		if (voiceName.contains("words")) {
			evalType = 2;
		} else {
			evalType = 1;
		}
		
		// 将点读数据文件以xml形式解析出来
		voiceXmlPath =bookDownDir+SDKClient.getService( FlippedApi.class).encode16( moduleName) + File.separator+
				SDKClient.getService( FlippedApi.class).encode32("data/" + moduleName + "/voice/" + voiceName + "/Vmain.xml");
		dataXmlPath =bookDownDir+SDKClient.getService( FlippedApi.class).encode16( moduleName) + File.separator+
				SDKClient.getService( FlippedApi.class).encode32("data/" + moduleName + "/voice/" + voiceName + "/data.xml");

		exerciseData = ExerciseLoader.load(bookDownDir, voiceXmlPath,dataXmlPath, evalType, bookId,sourcePath,voiceName);
		if (exerciseData == null) {
			return 4;
		} else {
			return 1;
		}
	}

	/**
	 * Loads the part (loadVoiceData), or asks the host for what is missing: the first unit, which
	 * is free, is offered for download at once; any other goes through login and purchase first.
	 * A loaded part of a unit not bought has the host check the purchase.
	 *
	 * @return whether the part is loaded
	 */
	boolean loadPart() {
		int state = loadVoiceData();
		if (state == 5) {
			host.showDownloadPrompt(true);
			return false;
		}
		if (state == 4) {
			if (FREE_MODULE.equals(moduleName)) {
				host.showDownloadPrompt(false);
			} else {
				host.checkModuleAccess(true);
			}
			return false;
		}
		// SpeechActivity.purchased is a static flag; the free module never triggers this check.
		if (!FREE_MODULE.equals(moduleName) && !SpeechActivity.purchased) {
			host.checkModuleAccess(false);
		}
		return true;
	}

	/**
	 * Compared with moduleName by exact, case-sensitive equality.
	 */
	private static final String FREE_MODULE = "MODULE 1 - Unit 1";

	/**
	 * One reading to the scoring service, started from button: the button reads "stop" until the
	 * reading ends; a reading heard goes to onScored, one without voice gets a toast.
	 */
	abstract class Reading implements EvaluatorListener {
		private final TextView button;

		Reading(TextView button) {
			this.button = button;
			button.setText(R.string.ienglish_speech_stop);
		}

		/** @param marks the words read and their scores (extractScores) */
		abstract void onScored(int score, String[] marks);

		@Override
		public void onResult(EvaluatorResult evaluatorResult, boolean isLast) {
			// Only the final chunk is parsed, and only while the fragment is still attached, since
			// getActivity() is null after detach.
			if (!isLast || !isAdded()) {
				return;
			}
			Result result = new XmlResultParser().parse(evaluatorResult.getResultString());
			if (result == null || result.is_rejected) {
				FlippedjxbUtils.showToast(getActivity(), "检测到无音量或音量小", Toast.LENGTH_SHORT);
			} else {
				// total_score is scaled by 20 and truncated, e.g. 3.57 gives 71.4 and then 71.
				onScored((int) (result.total_score * 20), extractScores(result.sentences));
			}
		}

		@Override
		public void onError(SpeechError speechError) {
			if (isAdded()) {
				button.setText(R.string.ienglish_speech_record);
				FlippedjxbUtils.showToast(getActivity(), "出错了，" + speechError.getErrorDescription(), Toast.LENGTH_SHORT);
			}
		}

		@Override
		public void onBeginOfSpeech() {
			FlippedjxbUtils.showToast(getActivity(), "请朗读", Toast.LENGTH_SHORT);
		}

		@Override
		public void onEndOfSpeech() {
			button.setText(R.string.ienglish_speech_record);
		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
		}

		@Override
		public void onVolumeChanged(int volume, byte[] data) {
		}
	}

	public abstract void onResultReceived(Object msg);
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases in order: media player, scoring engine, SpeechPlayer, database, pending handler
		// messages, then the playback thread; an exception at any step ends the rest silently.
		try {
			if (null != player) {
				player.stop();
				player.release();
			}

			if (null != evaluator) {
				evaluator.destroy();
			}
			releaseRecorder();

			// 销毁数据库
			if (dbHelper != null) {
				dbHelper.close();
				dbHelper = null;

			}
			if (handler != null) {
				// Dropping queued messages keeps onPlayerStateChanged from running after destroy.
				handler.removeCallbacksAndMessages(null);
			}
			if(playThread!=null){
				playThread.interrupt();
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Can be called before any startEvaluation: the NullPointerException from a null recorder is
	 * caught and dropped.
	 */
	public void releaseRecorder(){
		try{
		    recorder.stop();
		}catch(Exception e){}
	}

	/**
	 * Reads the ise_settings preferences, with defaults such as en_us, read_sentence and complete,
	 * and sets them on evaluator. Does nothing when the fragment has no activity, and needs the
	 * evaluator created in onActivityCreated.
	 */
	public void configureEvaluator(String audioPath) {
		// 语音配置对象初始化
		if(this.getActivity() != null){
			SharedPreferences pref = this.getActivity().getSharedPreferences("ise_settings", Activity.MODE_PRIVATE);
			this.language = pref.getString("language", "en_us");
			this.category = pref.getString("category", "read_sentence");
			this.resultLevel = pref.getString("result_level", "complete");
			String vad_bos = pref.getString("vad_bos", "5000");
			String vad_eos = pref.getString("vad_eos", "2000");
			String speech_timeout = pref.getString("speech_timeout", "16000");

			// 设置评测语言
			this.evaluator.setParameter("language", this.language);
			// 设置需要评测的类型
			this.evaluator.setParameter("category", this.category);
			// 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
			this.evaluator.setParameter("text_encoding", "utf-8");
			this.evaluator.setParameter("vad_bos", vad_bos);
			// 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入， 自动停止录音
			this.evaluator.setParameter("vad_eos", vad_eos);

			// 语音录音截取点
			this.evaluator.setParameter("speech_timeout", speech_timeout);

			this.evaluator.setParameter("result_level", this.resultLevel);
			this.evaluator.setParameter("ise_audio_path", audioPath);
		}
	}
	/**
	 * Returns only the seconds within the minute: 125000 ms gives 125 s and then 5.
	 */
	public int toSeconds(int milliSeconds) {
		return milliSeconds / 1000 % 60;
	}

	/**
	 * Synchronized on the fragment, so overlapping calls run one after another. It stops any
	 * earlier SpeechPlayer, reads the whole file at pcmPath into memory, hands it to a new
	 * SpeechPlayer, and starts playback only if the read gave data.
	 */
	public synchronized void startEvaluation(final String pcmPath) {

		// 停止音频的播放
		try{
			recorder.stop();
		}catch(Exception e){
		}

		if (handler == null) {
			// new Handler() binds to the calling thread's Looper, so the first call must come from
			// a thread that has one, such as the main thread.
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
						case 16:
							onPlayerStateChanged((Integer) msg.obj);
							break;
					}
				}
			};
		}

		recorder = new SpeechPlayer(handler);
		// 初始化播放参数
		AudioParams playParam = createRecordParams();
		// 初始化播放对象
		recorder.setAudioParams(playParam);

		// Null when the file cannot be opened or read; an empty file gives a zero-length array,
		// which counts as found.
		byte[] PCMBuffer = readFileBytes(pcmPath);
		// 设置要播放的数据
		recorder.setAudioData(PCMBuffer);
		recorder.prepare();
		if (PCMBuffer == null) {
			this.playing = false;
			FlippedjxbUtils.showToast(getActivity(), "文件未找到", 1000);
		} else {
			resumeEvaluation();
		}

	}

	/*
	* 开始播放
	* */
	public void resumeEvaluation(){
		// Needs the recorder set up by startEvaluation; with none yet, play() throws
		// NullPointerException.
		playing = true;
		recorder.play();
	}

	/**
	 * Only state 4 (MPS_STOP) and state 0 (MPS_UNINIT) clear playing; states 1 to 3 and any
	 * unknown code leave it unchanged.
	 */
	public void onPlayerStateChanged(int state) {
		String strState = "";
		switch (state) {
		case 0:
			strState = "MPS_UNINIT";
			break;
		case 2:
			strState = "MPS_PLAYING";
			break;
		case 3:
			strState = "MPS_PAUSE";
			break;
		case 1:
			strState = "MPS_PREPARE";
			break;

		case 4:
			strState = "MPS_STOP";
			break;
		}
		if (strState.equals("MPS_STOP")) {
			playing = false;
		} else if (strState.equals("MPS_UNINIT")) {
			playing = false;
		}
	}

	/**
	 * Playback settings applied to every SpeechPlayer: 16000 Hz sample rate, 16-bit PCM and
	 * channelConfig 2.
	 */
	public AudioParams createRecordParams() {
		AudioParams param = new AudioParams();
		// 音频的采样率
		param.sampleRate = 16000;
		// 音频的格式
		param.audioFormat = AudioFormat.ENCODING_PCM_16BIT;
		// 音频的声道配置
		param.channelConfig = 2;
		return param;
	}

	/**
	 * Reads the whole file into one array sized by file.length(); returns null when the file
	 * cannot be opened or the read throws.
	 */
	public byte[] readFileBytes(String filePath) {
		byte[] buffer = null;
		File file = new File(filePath);
		if (file != null) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);

			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return buffer;
			}
			if (fis != null) {
				buffer = new byte[(int) file.length()];
				try {
					fis.read(buffer);
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				} finally {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return buffer;
	}

	@Override
	public void onUpgrade(DbAccess db, int oldVersion, int newVersion) {
		
	}
	/**
	 * 从评测结果中提取每个单词的内容和得分
	 * @param list
	 * @return 单词和得分，均以逗号分隔
	 */

    public static String[] extractScores(ArrayList<Sentence> list){
		String scores = "";
    	String words = "";
		for(int i = 0;i<list.size();i++) {
			if(list.get(i).word_count>0) {
				ArrayList<Word>   words_array=list.get(i).words;
				ArrayList<String> missed = new ArrayList<String>();
				int oldpos = 0;
				for(int j=0;j<words_array.size();j++){
					
					if(!words_array.get(j).content.equals("sil")&&!words_array.get(j).content.equals("fil")){
						
					   
					   if(list.get(i).content.contains(words_array.get(j).content)){
						   scores = scores+words_array.get(j).total_score+",";
						   words = words+words_array.get(j).content+",";
						   oldpos++;
					   } else {
						   missed.add(words_array.get(j).content);
					   }
					   if(oldpos==list.get(i).word_count){
						   break;
					   }
					 
				}	    		
			}
				
    		// Fills the shortfall with the words not found in the sentence, scored 0.0, so each
    		// sentence adds word_count scores.
    		if(oldpos<list.get(i).word_count){
    			for(int n=0;n<list.get(i).word_count-oldpos;n++){
    				scores = scores+0.0+",";
    				// Missed words fill in the order they were met; once they run out, the word
    				// entry is empty, so both strings keep the same entry count.
    				words = words + (n < missed.size() ? missed.get(n) : "")+",";
    			}
    		}
		}
		}
		// Index 0 holds the words and index 1 the scores; both end with a comma and are empty when
		// no sentence has words.
		return new String[]{words,scores};
        
    }

	public abstract void onResultsReady(String words, String scores);
}
