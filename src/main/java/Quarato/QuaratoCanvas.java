/*
 * Runs one play session on screen. The constructor builds the field, effect manager, ladder
 * manager and Quarato in dependency order and stacks them in a LayerManager. start() resets the
 * game and launches run(), whose loop calls tick() twice per frame, then draws, then busy-waits
 * out the frame time. gameState is shared between tick(), which moves it to game over, and
 * commandAction, which toggles pause. stop() ends the loop.
 */
package Quarato;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;

/**
 * Upmanの画面を提供する.
 */
class QuaratoCanvas extends GameCanvas
	implements Scene, Runnable, CommandListener {
	//ゲームの状態を表す定数
	public static final int STATE_GAME = 0;			// ゲーム中
	public static final int STATE_PAUSE = 1;		// ポーズ中
	public static final int STATE_GAMEOVER = 2;	// ゲームーオーバー

	// ウィンドウ位置
	private final int windowx, windowy;

	private QuaratoMIDlet midlet;	// Scene管理クラス
	private Graphics graphics;	// Canvas用のグラフィック
	private LayerManager layermgr;	// コマ＝レイヤ管理

	//ゲームループ
	private volatile Thread thread = null;

	// 現状態でインプットするキー
	private int keyState;
	// 決定キーを押し続けているか
	private boolean keyTriger;
	// 前のフレームにかかった時間
	private long fps;

	private Command cmdPause;		// ポーズボタン
	private Command cmdRestart;	// 再開ボタン
	private Command cmdExit;		// タイトルへ戻りボタン

	private Quarato quarato;				// Upmanクラス
	private Field field;				// Fieldクラス
	private EffectManager effectmgr;	// エフェクト管理クラス
	private LadderManager laddermgr;	// はしご管理クラス
	/**
	 * Written by both commandAction and the loop thread, and read by the loop on every tick.
	 */
	private volatile int gameState;	// ゲームの状態
	private int score;			// スコア
	private int rank;				// スコアランク
	private int floorCount;	// 床変更カウント

	/**
	 * コンストラクタ.
	 * @param midlet 本midletを入れる.
	 */
	QuaratoCanvas(QuaratoMIDlet midlet) {
		// true suppresses key events for game keys, so keys are read by polling getKeyStates in
		// getKey().
		super(true);
		this.midlet = midlet;

		//フルスクリーンモードを無効
		setFullScreenMode(false);

		//Graphics
		graphics = getGraphics();

		//LayerManagerのインスタンスを生成
		layermgr = new LayerManager();

		//フィールドと浮遊エフェクトをインスタンス化
		field = new Field();
		// Each manager receives those built before it, so this order must be kept: field, effects,
		// ladders, then Quarato.
		effectmgr = new EffectManager(field);
		laddermgr = new LadderManager(
			field,		// field
			effectmgr);	// effectmgr

		//Upmanをインスタンス化
		quarato = new Quarato(
			field,			// field
			laddermgr,			// laddermgr
			effectmgr);	// effectmgr

		//コマンドのインスタンスを生成
		cmdPause =
			new Command("中断", Command.SCREEN, 0);
		cmdExit =
			new Command("ﾀｲﾄﾙ", Command.BACK, 1);
		cmdRestart =
			new Command("再開", Command.SCREEN, 0);
		setCommandListener(this);

		//浮遊エフェクト用のレイヤーを設定
		for (int effecti = 0; effecti < EffectManager.MAX; effecti++) {
			// LayerManager draws lower indices on top, so effects appear above Quarato and Quarato
			// above the field. This assumes getEffect takes indices 0 to 19.
			layermgr.append(effectmgr.getEffect(effecti));
		}

		//レイヤーを設定
		layermgr.append(quarato);
		// Appended last, so the field is drawn beneath Quarato and all effects.
		layermgr.append(field);

		//画面座標をセット
		windowx = (getWidth() - 240) / 2;
		// Centres a 240x288 area; on a 240x320 screen windowx is 0 and windowy is 16.
		windowy = (getHeight() - 288) / 2;
	}

	/**
	 * 初期化.
	 */
	private void init() {
		// キーフラグを下す
		keyTriger = false;

		// ポーズボタンをコマンドに追加
		addCommand(cmdPause);
		// タイトルボタンをコマンドに追加
		addCommand(cmdExit);

		// ゲーム状態を初期に
		gameState = STATE_GAME;

		// スコア初期化
		score = 0;

		// 天井と床の移動カウント設定
		floorCount = 0;

		// Upman初期化
		quarato.init();

		//フィールド初期化
		field.init();
	}

	/** スレッド処理．ゲームループ */
	public void run() {
		Thread thistd = Thread.currentThread();
		long starttime = 0;

		try {
			// The loop exits once stop() clears thread, or once start() replaces it with a new
			// thread.
			while (thistd == thread) {
				// 開始時間を取得
				starttime = System.currentTimeMillis();

				// Game logic advances two steps for every drawn frame.
				tick();
				tick();

				// 画面描画
				if (isShown()) {
					draw();

					// 描画
					flushGraphics();
				}

				long taken = System.currentTimeMillis() - starttime;
				// Despite its name, this holds the milliseconds the frame took.
				fps = taken;
				//フレームを70ミリ秒にしてみる.
				if (taken <= Scene.MILLIS_PER_TICK) {
					// 70ミリ秒経過するまで待つ
					while (taken <= Scene.MILLIS_PER_TICK) {
						// Spins without sleeping until more than MILLIS_PER_TICK milliseconds have
						// passed since the frame started.
						taken = System.currentTimeMillis() - starttime;
					}
				} else {
					// 他のスレッドに処理を譲る
					Thread.yield();
				}
			}
		} catch (Exception e) {
		}
	}

	/** スレッド開始 */
	public synchronized void start() {
		// 初期化
		init();

		// スレッド変数に入れてスレッドスタート
		thread = new Thread(this);
		// Every start re-runs init(), so score, field and Quarato are reset each time.
		thread.start();
	}

	/** スレッド停止 */
	public synchronized void stop() {
		// スレッドの値を空にする
		thread = null;
	}

	/**
	 * キー入力.
	 */
	private void getKey() {
		// キーを取得して有効化
		keyState = getKeyStates();

		// Fire and B act only on the first poll of a press. If Fire is held across three ticks,
		// the first tick sees it and the next two have it masked out until it is released.
		if ((keyState & FIRE_PRESSED) == 0 &&
			(keyState & GAME_B_PRESSED) == 0) {
			// キーを押してないので中立状態
			keyTriger = false;
		} else if (keyTriger == true) {
			// 押しっぱなしの場合は無効にする
			keyState &= ~FIRE_PRESSED;
			keyState &= ~GAME_B_PRESSED;
		} else {
			// キーフラグを立てる
			keyTriger = true;
		}
	}

	/** スレッドでのタイマー用 */
	private void tick() {
		getKey();

		// STATE_PAUSE has no case, so a paused game only polls keys.
		switch (gameState) {
			case STATE_GAME:
				// フィールドを描画
				field.tick();

				if (!quarato.tick(keyState)) {
					gameState = STATE_GAMEOVER;
					// A negative rank means the score does not qualify for the high-score list, as
					// draw() and the game-over case both test.
					rank = midlet.getScoreRank(score);
				}

				// エフェクトをtick
				effectmgr.tick();
				// はしごマネージャをtick
				laddermgr.tick();

				//システムをtick
				tickSystem();

				break;
			case STATE_GAMEOVER:
				// フィールドを描画
				field.tick();

				// エフェクトをtick
				effectmgr.tick();
				// はしごマネージャをtick
				laddermgr.tick();

				// キーを押すとハイスコア登録か最初からやり直し
				if ((keyState & FIRE_PRESSED) != 0) {
					if (rank >= 0) {
						midlet.sceneRegist(score);
					} else {
						// keyTriger stays set so the Fire press that restarts the game is not also
						// read as placing a ladder.
						init();
						keyTriger = true;
					}
				}
		}
	}

	/**
	 * システムをTick.
	 */
	void tickSystem() {
		// 得点を取得
		score += quarato.getPlusScore();

		// 床がスクロールした場合10点プラス
		if (field.isMapChipScroll()) {
			score += 10;
			// Each field scroll earns 10 points and counts toward the next speed-up.
			floorCount++;
		}

		// カウントが一定箇所までくればスピードを上げる
		// 階層が上の時は必要なカウントが増える
		if (floorCount >= 20 + field.getFloorPosition() * 2) {
			// The threshold rises with floor position: position 0 needs 20 scrolls, position 5
			// needs 30.
			field.upSpeed();

			// カウントを0に戻す
			floorCount = 0;
		}

		return;
	}

	/**
	 * 画面を反映させる.
	 */
	private void draw() {
		if (gameState == STATE_GAMEOVER) {
			graphics.setColor(255, 0, 0);
		} else {
			graphics.setColor(0, 0, 0);
		}
		graphics.fillRect(0, 0, getWidth(), getHeight());

		graphics.setColor(255, 255, 255);
		graphics.drawRect(windowx, windowy, 0, 0);

		// フィールドのスクロール量
		int offy;

		offy = field.getOffset();

		// The same offset is given to the field, Quarato and effects so they scroll together.
		offy -= Field.TILED_HEIGHT;

		//フィールド
		field.setPosition(0, 0 + offy);
		//Quarato
		quarato.setPosition(quarato.getQuaratoX(), quarato.getQuaratoY() + offy);
		//エフェクト
		effectmgr.setOffset(0, offy);

		//レイヤ描画
		layermgr.paint(graphics, windowx, windowy);

		layermgr.setViewWindow(0, 0, 240, 320);

		// 右端を越えた場合は左端にも描画する
		if (quarato.getQuaratoEndX() != 1) {
			// getQuaratoEndX returns 1 when there is no wrap. With px 2300 it returns -16 + 6 =
			// -10, so a partial copy is painted at the left edge.
			quarato.setPosition(
				windowx + quarato.getQuaratoEndX(), windowy + quarato.getQuaratoY() + offy);

			quarato.paint(graphics);
		}

		printGameMessage();

		switch (gameState) {
			case STATE_PAUSE:
				//ポーズ画面では浮遊エフェクトが書けない
				effectmgr.setOffset(0, -offy);

				printCenterMessage("Pause", 0);
				break;
			case STATE_GAMEOVER:
				printCenterMessage("Game Over", 0);

				if (rank >= 0) {
					printCenterMessage("New HiScore!!", 1);
				}
				break;
		}
	}

	/**
	 * 中央のメッセージを表示する.
	 * @param msg メッセージ.
	 * @param offset 高さオフセット.
	 */
	private void printCenterMessage(String msg, int offset) {
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_MEDIUM);

		graphics.setColor(255, 255, 255);
		graphics.setFont(font);
		// Each offset step moves the line one font height below the screen centre.
		graphics.drawString(msg, getWidth() / 2, getHeight() / 2 +
			 font.getHeight() * offset, Graphics.BASELINE | Graphics.HCENTER);
	}

	/**
	 * ゲームのメッセージを描画する.
	 */
	private void printGameMessage() {
		graphics.setColor(255, 255, 255);
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL));

		String[] s = {
			"SCORE:" + score,
			"LADDER: " + quarato.getLadderCount(),
		};

		for (int i = 0; i < s.length; i++) {
			// Lines are stacked from the top-left corner, one font height apart.
			graphics.drawString(s[i], 0,
				i * graphics.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * デバッグ用の情報を表示する.
	 */
	private void printDebugMessage() {
		graphics.setColor(255, 255, 255);
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL));

		String[] s = {
			"FPS:" + fps,
		};

		for (int i = 0; i < s.length; i++) {
			// Lines stack upward from the bottom edge, with the first entry lowest.
			graphics.drawString(s[i], 0,
				getHeight() - (i + 1) * graphics.getFont().getHeight(),
				Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * キー入力時アクション.
	 * @param keyCode 入力したキーのキーコード.
	 */
	protected void keyPressed(int keyCode) {
		if (keyCode < 0) {
			// A negative key code stops the game loop but leaves gameState unchanged.
			stop();
		}
	}

	/** コマンドのアクション */
	public void commandAction(Command c, Displayable s) {
		if (c == cmdPause) {
			// Pause applies only during play, so the Pause command is swapped for Restart exactly
			// once.
			if (gameState == STATE_GAME) {
				//パーズ状態
				gameState = STATE_PAUSE;

				// ポーズボタンの撤廃と再開ボタンの追加
				removeCommand(cmdPause);
				addCommand(cmdRestart);
			}
		} else if (c == cmdRestart) {
			//ゲーム状態
			gameState = STATE_GAME;

			// 再開ボタンの撤廃とポーズボタンの追加
			removeCommand(cmdRestart);
			addCommand(cmdPause);
		} else if (c == cmdExit) {
			midlet.sceneTitle();
		}
	}
}
