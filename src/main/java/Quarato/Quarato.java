package Quarato;

import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/**
 * Upmanのキャラクターを提供する.
 */
class Quarato extends Sprite {
	// ステータス用定数
	/* 待機 */
	static final int STAND = 0;
	/* 移動 */
	static final int WALK = 1;
	/* はしご用 */
	static final int CLIMB = 2;
	/* 落下 */
	static final int JUMP = 3;

	/**
	 * Positions and speeds are kept RATIO times larger than pixels, so 2.5 pixels per step is
	 * stored as 25.
	 */
	static final int RATIO = 10;

	// 移動変数
	private int xv;

	// キャラクター関係を示すステータス
	/* はしごと関係がある */
	private static final int RELATEDLADDER = 0;
	/* はしごと関係がない */
	private static final int UNRELATEDLADDER = 1;
	/* はしごを掴む */
	private static final int CLIMBLADDER = 2;

	// 重力加速度
	private static final int G = (int) (2.4 * RATIO);
	// 画像サイズ
	private static final int WIDTH = 16;
	private static final int HEIGHT = 16;

	// アニメーションのシーケンス
	private int[][] animations = {
		// 待機
		{0},
		// 移動
		{1, 2, 3, 4, 3, 2},
		// はしご
		{5, 6},
		// 落下
		{7}
	};

	private final Field field;	// フィールド・Upmanで使う
	private final LadderManager laddermgr;	// はしごの管理(設置する)・Upmanで使う
	private final EffectManager eftmgr;	// エフェクト・管理・Upmanで使う

	// はしごの所持数
	private int ladderCount;
	// コインの獲得連続数
	private int coinCount;
	// スコアに加算する点数
	private int plusScore;

	// 現在の座標(RATIO倍)
	private int px, py;
	// 向き・速度
	private int yv;
	// 現在のステータス
	private int currentState;
	// はしごとの関係
	private int currentRelation;
	// 現在の方向
	private int currentDirection;
	// 現在のフレーム
	private int animeCount;
	// 次のtickではしご状態にする予約
	private boolean reserveClimb;
	// 乗っている床の種類
	private int currentFootfold;

	/** コンストラクタ */
	Quarato(Field field, LadderManager laddermgr,
		EffectManager eftmgr) {
		super(QuaratoMIDlet.createImage("/quarato.png"), WIDTH, HEIGHT);

		// The reference pixel is the centre of the 16 by 16 frame, so mirroring for the left
		// direction flips the sprite in place.
		this.defineCollisionRectangle(2, 2, 12, 12);
		this.defineReferencePixel(8, 8);

		this.field = field;
		this.laddermgr = laddermgr;
		this.eftmgr = eftmgr;
	}

	/** 初期化 */
	void init() {
		// 初期位置へ
		this.px = field.getQuaratoStartX() * RATIO;
		this.py = field.getQuaratoStartY() * RATIO;

		// 移動スピード
		this.xv = 0;
		// 落下スピード
		this.yv = 0;
		// 最初は待機で
		this.currentState = STAND;
		// 向き
		this.currentDirection = TRANS_NONE;

		// はしごの所持数
		this.ladderCount = 3;

		// スコア変動
		this.plusScore = 0;
		// コインの獲得数をリセット
		this.coinCount = 0;
		this.animeCount = 0;
	}

	// アクセサ
	/** Upman自身のx座標を出力する */
	int getQuaratoX() {
		return this.px / RATIO;
	}

	/** Upman自身のy座標を出力する */
	int getQuaratoY() {
		return this.py / RATIO;
	}

	/** 右端を越えた場合に左端に描画するx座標を出力する．越えていなければ1 */
	int getQuaratoEndX() {
		// 2240 is 224 pixels, where the 16-pixel sprite starts to cross the 240-pixel right edge.
		// Example: px 2300 gives -16 + 6 = -10.
		int end = 2240;

		if (this.px > end) {
			return -WIDTH + (this.px - end) / RATIO;
		}

		return 1;
	}

	/**
	 * 現在のはしご数を出力する.
	 */
	int getLadderCount() {
		return ladderCount;
	}

	/**
	 * 前のtickからの加算得点を取得.
	 */
	int getPlusScore() {
		return plusScore;
	}

	/**
	 * Upmanを動かす.
	 * @param keyState キーの入力状態.
	 * @return 画面下に落下したらfalse
	 */
	boolean tick(int keyState) {
		// 落下スピード
		yv = 0;
		// Speeds are rebuilt from the keys every step with no carry-over, so a fall moves a
		// constant G (24, that is 2.4 pixels) per step instead of speeding up.
		xv = 0;

		// スコアを初期化
		plusScore = 0;

		// 予約されていればはしご状態に
		if (this.reserveClimb) {
			// A ladder set while falling turns into climbing at the start of the next step.
			this.currentState = CLIMB;
			this.reserveClimb = false;
		} else {
			this.reserveClimb = false;
		}

		// キーの状態を反映
		this.reflectKeyState(keyState);

		// アニメーションの進行
		if ((xv != 0) || (yv != 0)) {
			this.animeCount++;
		}

		// 歩くステータス中の場合
		if ((this.currentState == WALK) && (xv == 0)) {
			this.currentState = STAND;
		}

		// 床が移動していたらy位置を調整
		if (field.isMapChipScroll()) {
			// A field scroll moves the map down one 16-pixel cell, so Quarato moves down 160 units
			// to stay on the same tile.
			this.py += (RATIO * Field.TILED_HEIGHT);

			if (this.field.isCoinLost()) {
				this.coinCount = 0;
			}
		}

		//衝突判定
		if (!checkCollision()) {
			return false;
		}

		// 現在の座標に反映
		this.px += xv;
		this.py += yv;

		// キャラの状態に応じたアニメーション
		animationQuarato();

		return true;
	}

	/**
	 * キー入力を反映する.
	 */
	private void reflectKeyState(int keyState) {
		// 上キー: はしごを上る
		if ((keyState & GameCanvas.UP_PRESSED) != 0) {
			// はしごと関係がある場合に動作
			if (this.currentRelation != UNRELATEDLADDER) {
				this.currentState = CLIMB;

				yv -= (int) (2.2 * RATIO);
			}
		}

		// 下キー: はしごと接しているか、足元がはしごなら行動可能にする
		if ((keyState & GameCanvas.DOWN_PRESSED) != 0) {
			if ((this.currentRelation != UNRELATEDLADDER) ||
				(currentFootfold == Field.TYPE_LADDER)) {
				this.currentState = CLIMB;

				yv += (int) (2.2 * RATIO);
			}
		}

		// 右キー
		if ((keyState & GameCanvas.RIGHT_PRESSED) != 0) {
			currentDirection = TRANS_NONE;
			xv += (int) (2.5 * RATIO);

			if (this.currentState == STAND) {
				this.currentState = WALK;
			}
		}

		// 左キー
		if ((keyState & GameCanvas.LEFT_PRESSED) != 0) {
			currentDirection = TRANS_MIRROR;
			xv -= (int) (2.5 * RATIO);

			if (this.currentState == STAND) {
				this.currentState = WALK;
			}
		}

		// 決定キー: はしごをおく動作をする
		if ((((keyState & GameCanvas.FIRE_PRESSED) != 0) ||
			// B ボタン: はしごをおく動作をする
			((keyState & GameCanvas.GAME_B_PRESSED) != 0)) &&
			(ladderCount > 0)) {
			// はしごと関係がない場所でのみ設置する
			if (this.currentRelation == UNRELATEDLADDER) {
				// はしごを設置
				ladderCount--;
				// はしごの中心位置セット
				int x = (this.getQuaratoX() + WIDTH / 2) / WIDTH;
				// The ladder goes in the cell under the sprite centre: x 100 gives (100 + 8) / 16
				// = column 6, and column 15 wraps to 0.
				int y = (this.getQuaratoY() + HEIGHT / 2) / HEIGHT;

				if (x >= Field.TILED_COLUMN) {
					x = 0;
				}

				this.laddermgr.setLadder(x, y);

				if (this.currentState == JUMP) {
					this.reserveClimb = true;
				}
			}
		}
	}

	/**
	 * 移動先に対して衝突処理をする.
	 * @return 画面下に落下したらfalseを返す
	 */
	private boolean checkCollision() {
		// 重力の発生
		if (this.currentState == JUMP) {
			yv += G;
		}

		// イベント：画面下に落下した時
		if (py / RATIO + HEIGHT >= 320) {
			// Falling past the 320-pixel bottom parks Quarato at fixed coordinates and reports game
			// over to the caller.
			this.xv = 0;
			this.yv = 0;
			this.px = 0;
			this.py = 3041;

			return false;
		}

		// 端に来るとワープ
		if (px <= 0) {
			// The 240-pixel width wraps at 0 and 2400 units; a px of exactly 0 also jumps to the
			// right edge.
			px = 2400;
		}

		if (px > 2400) {
			px = 0;
		}

		// 画面上端より上には行かない
		if (py + yv < 0) {
			yv = 0;
			py = 0;
		}

		//Upmanとはしごとの関係を取得
		currentRelation = this.getRelationLadder(px + xv, py + yv);

		//レンガ，床，アイテムに対する反応
		this.checkWallCollision();
		this.checkRoofCollision();
		this.checkFloorCollision();
		this.checkItemCollision();

		//Upmanの乗っているフィールドの種類とはしごとの関係を取得
		currentFootfold = this.getFootFold(px + xv, py + yv);
		// This is read again because the checks above may change state, speed and position; the
		// earlier read lets those checks see ladder contact before the move.
		currentRelation = this.getRelationLadder(px + xv, py + yv);

		return true;
	}

	/**
	 * 壁の衝突チェック.
	 */
	private void checkWallCollision() {
		//衝突判定(壁)
		int[] r = getCheckMap(px + xv, py + yv, 0, 2);

		// While climbing, a brick in only one of the two side cells nudges Quarato one pixel up or
		// down to slip past the corner; any side brick then cancels sideways movement.
		int cell_ul = field.getFieldCell(r[0], r[2]);
		int cell_dl = field.getFieldCell(r[0], r[3]);
		int cell_ur = field.getFieldCell(r[1], r[2]);
		int cell_dr = field.getFieldCell(r[1], r[3]);

		// イベント：横方向にレンガがあるとき
		if ((cell_ul == Field.TYPE_BLOCK) ||
			(cell_dl == Field.TYPE_BLOCK) || (cell_ur == Field.TYPE_BLOCK) ||
			(cell_dr == Field.TYPE_BLOCK)) {
			// 左に移動
			if (xv < 0) {
				// どちらかだけがレンガの場合
				if ((cell_ul != cell_dl) && (currentState == CLIMB)) {
					// 上のセルがレンガの場合
					if ((cell_ul == Field.TYPE_BLOCK) && (yv >= 0)) {
						yv += (int) (1.0 * RATIO);
					}

					// 下のセルがレンガの場合
					if ((cell_dl == Field.TYPE_BLOCK) && (yv <= 0)) {
						yv -= (int) (1.0 * RATIO);
					}
				}
				//右に移動
			} else {
				// どちらかだけがレンガの場合
				if ((cell_ur != cell_dr) && (currentState == CLIMB)) {
					// 上のセルがレンガの場合
					if ((cell_ur == Field.TYPE_BLOCK) && (yv >= 0)) {
						yv += (int) (1.0 * RATIO);
					}

					// 下のセルがレンガの場合
					if ((cell_dr == Field.TYPE_BLOCK) && (yv <= 0)) {
						yv -= (int) (1.0 * RATIO);
					}
				}
			}

			xv = 0;
		}
	}

	/**
	 * 上方向の衝突チェック.
	 */
	private void checkRoofCollision() {
		//衝突判定(天井)
		int[] r = getCheckMap(px + xv, py + yv, 2, 0);

		//上セルのフィールド種類を取得
		int cell_ul = field.getFieldCell(r[0], r[2]);
		int cell_ur = field.getFieldCell(r[1], r[2]);

		// イベント：上方向にレンガがあるとき
		if (((cell_ul == Field.TYPE_BLOCK) || (cell_ur == Field.TYPE_BLOCK)) &&
			(currentState == CLIMB) && (yv < 0)) {
			// 移動先のセルとの種類が異なったらキケン
			if ((cell_ul != cell_ur) && (currentState == CLIMB) && (yv != 0)) {
				// A brick over only one side shifts Quarato half a pixel away from it before the
				// upward stop.
				if (cell_ul == Field.TYPE_BLOCK) {
					xv += (int) (0.5 * RATIO);
				} else {
					xv -= (int) (0.5 * RATIO);
				}
			}

			// セルの内部にいるかもしれないのでセルの下に合わせる
			py = ((r[2] + 1) * Field.TILED_HEIGHT * RATIO);
			yv = 0;
		}
	}

	/**
	 * 下方向の衝突チェック
	 * (はしごの下でもある)
	 */
	private void checkFloorCollision() {
		//衝突判定(床)
		int[] r = getCheckMap(px + xv, py + yv, 2, 0);
		int cell_dl = field.getFieldCell(r[0], r[3]);
		int cell_dr = field.getFieldCell(r[1], r[3]);

		// イベント：足元にレンガがないとき
		if (cell_dl != Field.TYPE_BLOCK && cell_dr != Field.TYPE_BLOCK) {
			// 横移動中の場合
			if (currentState == WALK) {
				// はしごと接していなく横移動なら落下
				if (cell_dl == Field.TYPE_LADDER || cell_dr == Field.TYPE_LADDER) {
					//イベント無し
				} else {
					currentState = JUMP;
				}

				// はしごと関係がない所ではしご状態の場合
			} else if ((currentState == CLIMB) &&
				(currentRelation == UNRELATEDLADDER)) {
				// 上っている場合
				if (yv < 0) {
					// A narrower 4-pixel inset tells whether the ladder top has been reached while
					// climbing out.
					r = getCheckMap(px + xv, py + yv, 4, 0);
					cell_dl = field.getFieldCell(r[0], r[3]);
					cell_dr = field.getFieldCell(r[1], r[3]);

					if ((cell_dl == Field.TYPE_LADDER) || (cell_dr == Field.TYPE_LADDER)) {
						currentState = STAND;
					}
				} else {
					currentState = JUMP;
				}
			}
		} else {
			// 足元にレンガがあるとき

			// 着地したらエフェクトを発生させる
			if (currentState == JUMP) {
				if (xv != 0) {
					// 横移動したら横移動フラグ
					currentState = WALK;
				} else {
					// していなかったら待機ステータス
					currentState = STAND;
				}

				//着地エフェクト生成
				int eftno = eftmgr.getFreeEffect();
				eftmgr.setEffect(eftno, px / RATIO,
					(r[3] - 1) * Field.TILED_HEIGHT,
					Effect.SMOKE, currentDirection);
			}

			// はしご状態で床に着いた場合
			if (currentState == CLIMB) {
				// 片側だけがはしごなら横にずらす
				if ((cell_dl != cell_dr) && (yv != 0)) {
					if (cell_dl == Field.TYPE_LADDER) {
						xv -= (int) (0.5 * RATIO);
					} else {
						xv += (int) (0.5 * RATIO);
					}
				} else if (xv != 0) {
					currentState = WALK;
				} else {
					currentState = STAND;
				}
			}

			// 床の上に合わせる
			py = (r[3] - 1) * Field.TILED_HEIGHT * RATIO;
			yv = 0;
		}
	}

	/**
	 * アイテムの衝突チェック.
	 */
	private void checkItemCollision() {
		//衝突判定(アイテム)
		int[] r = getCheckMap(px + xv, py + yv, 4, 2);

		// Boxes are taken only below three ladders; several in one step can overshoot, which is
		// why a cap follows.
		if (this.ladderCount < 3) {
			if (field.getFieldCell(r[0], r[2]) == Field.TYPE_BOX) {
				getBox(r[0], r[2]);
				this.ladderCount++;
			}

			if (field.getFieldCell(r[0], r[3]) == Field.TYPE_BOX) {
				getBox(r[0], r[3]);
				this.ladderCount++;
			}

			if (field.getFieldCell(r[1], r[2]) == Field.TYPE_BOX) {
				getBox(r[1], r[2]);
				this.ladderCount++;
			}

			if (field.getFieldCell(r[1], r[3]) == Field.TYPE_BOX) {
				getBox(r[1], r[3]);
				this.ladderCount++;
			}
		}

		// はしごは3個まで
		if (ladderCount > 3) {
			ladderCount = 3;
		}

		if (field.getFieldCell(r[0], r[2]) == Field.TYPE_COIN) {
			getCoin(r[0], r[2]);
		}

		if (field.getFieldCell(r[0], r[3]) == Field.TYPE_COIN) {
			getCoin(r[0], r[3]);
		}

		if (field.getFieldCell(r[1], r[2]) == Field.TYPE_COIN) {
			getCoin(r[1], r[2]);
		}

		if (field.getFieldCell(r[1], r[3]) == Field.TYPE_COIN) {
			getCoin(r[1], r[3]);
		}
	}

	/**
	 * 宝箱を取った時の処理をする
	 */
	private void getBox(int x, int y) {
		// BOXを消す
		field.getBox(x, y);

		// 消したセルからエフェクトを発生させる
		int eftno = eftmgr.getFreeEffect();
		eftmgr.setEffect(eftno, x * Field.TILED_WIDTH,
			y * Field.TILED_HEIGHT, Effect.GETBOX,
			0);
	}

	/**
	 * コインを取った時の処理をする
	 */
	private void getCoin(int x, int y) {
		// コインを消す
		field.getCoin(x, y);

		//共通処理:コインの獲得連続数+1
		if (coinCount < 5) {
			// The streak caps at 5, so coins score 10, 20, 30, 40, then 50 each, with twice the
			// streak in circle effects.
			coinCount++;
		}

		//共通処理:コインの獲得数をもとにスコアに加算
		plusScore += 10 * coinCount;

		// 消したセルから得点エフェクトを発生させる
		int eftno = eftmgr.getFreeEffect();
		eftmgr.setEffect(eftno, x * Field.TILED_WIDTH,
			y * Field.TILED_HEIGHT, Effect.GETCOIN,
			coinCount);

		//サークルエフェクトをコインの連続数の2倍出す
		for (int i = 0; i < 2 * coinCount; i++) {
			eftno = eftmgr.getFreeEffect();
			eftmgr.setEffect(eftno, x * Field.TILED_WIDTH,
				y * Field.TILED_HEIGHT, Effect.LIGHT,
				0);
		}
	}

	/**
	 * 現在の接地状態を取得する.
	 * @param tx 移動先のx座標(RATIO倍)
	 * @param ty 移動先のy座標(RATIO倍)
	 */
	private int getFootFold(int tx, int ty) {
		//返す接地状態の整数値
		int footfold = Field.TYPE_NONE;

		int[] r = getCheckMap(tx, ty, 4, 0);

		//移動先のフィールド種類を取得
		int cell_dl = field.getFieldCell(r[0], r[3]);
		int cell_dr = field.getFieldCell(r[1], r[3]);

		if ((cell_dl == Field.TYPE_BLOCK) ||
			(cell_dr == Field.TYPE_BLOCK)) {
			// 移動先のセルがレンガ
			footfold = Field.TYPE_BLOCK;
		} else if ((cell_dl == Field.TYPE_LADDER) || (cell_dr == Field.TYPE_LADDER)) {
			// 移動先のセルがはしご
			footfold = Field.TYPE_LADDER;
		}

		return footfold;
	}

	/**
	 * はしごとUpmanの関係を取得する.
	 * @param tx 移動先のx座標(RATIO倍)
	 * @param ty 移動先のy座標(RATIO倍)
	 */
	private int getRelationLadder(int tx, int ty) {
		int relation = UNRELATEDLADDER;

		//はしごとの接触チェック
		int[] r = getCheckMap(tx, ty, 4, 2);

		//移動先のフィールド種類を取得(左上，左下，右上，右下)
		int lu_c = field.getFieldCell(r[0], r[2]);
		int ld_c = field.getFieldCell(r[0], r[3]);
		int ru_c = field.getFieldCell(r[1], r[2]);
		int rd_c = field.getFieldCell(r[1], r[3]);

		// 移動先のセルがはしごのとき関係あり
		if ((lu_c == Field.TYPE_LADDER) || (ld_c == Field.TYPE_LADDER) ||
			(ru_c == Field.TYPE_LADDER) || (rd_c == Field.TYPE_LADDER)) {
			if (currentState == CLIMB) {
				relation = CLIMBLADDER;
			} else {
				relation = RELATEDLADDER;
			}
		}

		return relation;
	}

	/**
	 * 衝突判定をするマップのセル番号を返す
	 * @param tx x座標(RATIO倍)
	 * @param ty y座標(RATIO倍)
	 * @param offset_x 判定範囲を内側に狭めるx方向のオフセット
	 * @param offset_y 判定範囲を内側に狭めるy方向のオフセット
	 * @return マップのセル番号
	 *         0 = 左の列
	 *         1 = 右の列
	 *         2 = 上の行
	 *         3 = 下の行
	 */
	private int[] getCheckMap(int tx, int ty, int offset_x, int offset_y) {

		int[] result = new int[4];

		// 実際の座標に戻す
		tx /= RATIO;
		ty /= RATIO;

		// マップのセル番号を取得
		result[0] = (tx + offset_x) / WIDTH;
		// Example: tx 1000 units with offset 2 gives left column (100 + 2) / 16 = 6 and right
		// column (100 + 14) / 16 = 7. Columns wrap across the 15-column width, and rows are held
		// at 19 at most.
		result[1] = (tx + WIDTH - offset_x) / WIDTH;
		result[2] = (ty + offset_y) / HEIGHT;
		result[3] = (ty + HEIGHT - offset_y) / HEIGHT;

		if (result[0] < 0) {
			// 左端を越えたら右端へ
			result[0] = Field.TILED_COLUMN - 1;
		} else if (result[0] >= Field.TILED_COLUMN) {
			// 右端を越えたら左端へ
			result[0] = 0;
		}

		if (result[1] < 0) {
			// 左端を越えたら右端へ
			result[1] = Field.TILED_COLUMN - 1;
		} else if (result[1] >= Field.TILED_COLUMN) {
			// 右端を越えたら左端へ
			result[1] = 0;
		}

		if (result[2] >= Field.TILED_ROWS) {
			// 最下段に収める
			result[2] = Field.TILED_ROWS - 1;
		}

		if (result[3] >= Field.TILED_ROWS) {
			// 最下段に収める
			result[3] = Field.TILED_ROWS - 1;
		}

		return result;
	}

	/**
	 * アニメーションを調整する.
	 */
	private void animationQuarato() {
		// キャラクタステータスによってアニメーションが異なる
		int[] sequence = animations[this.currentState];

		// animations is indexed by currentState, so STAND, WALK, CLIMB and JUMP must stay 0 to 3
		// in row order. animeCount is halved, so each image shows for two moving steps, and the
		// six-image walk repeats every 12 steps.
		setTransform(this.currentDirection);

		// 描画フレーム修正
		setFrame(
			sequence[(this.animeCount >> 1) % sequence.length]);
	}
}
