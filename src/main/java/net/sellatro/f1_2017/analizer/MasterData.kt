package net.sellatro.f1_2017.analizer

import java.io.IOException
import java.util.Collections

import net.sellatro.f1_2017.lib.CommonConfig
import net.sellatro.f1_2017.lib.Funcs
import net.sellatro.f1_2017.lib.PosData
import net.sellatro.f1_2017.lib.XMLData
import net.sellatro.f1_2017.lib.XMLSettings
import net.sellatro.f1_2017.telemetry.DataCar
import net.sellatro.f1_2017.telemetry.DataPlayer
import net.sellatro.f1_2017.telemetry.DataWorld
import net.sellatro.f1_2017.telemetry.TelemetryData

import org.dom4j.DocumentException

/**
 * Session state built from telemetry. mdcl holds carsMax entries, and index i always matches
 * td.dcl[i].
 */
class MasterData (td:TelemetryData,xmlSettings:XMLSettings,xmlData:XMLData,dir:String){

	val    td:TelemetryData=td
	val    xmlSettings:XMLSettings=xmlSettings
	val    xmlData:XMLData=xmlData
	val    dir:String=dir
	var    mdcl:ArrayList<MasterDataCar>
	var    mdp:MasterDataPlayer
	var    mdw:MasterDataWorld
	var    mdct:MasterDataControl
	var    spdtrap:SpeedTrap
	var    spdTrapEnd:Int

	init{
		mdcl=ArrayList<MasterDataCar>()
		for(i in 0..(CommonConfig.carsMax-1)){mdcl.add(MasterDataCar())}
		mdp=MasterDataPlayer()
		mdw=MasterDataWorld()
		mdct=MasterDataControl()
		spdtrap=SpeedTrap(mdct)
		spdTrapEnd=0
		initAll()
	}
	companion object {
		//------------------------------------------------------------------------------定数
		val    fcBase:Float               = 3080.0F        // 燃料消費補正係数
		val    fcMulti:Float              = 2.0F           // 燃料消費補正係数
		val    fuelMixMulti:Array<Float>  =  arrayOf(0.77F,1.0F,1.28F,1.4F)

		val    stopLimitTrack:Int         =  30            // トラック上停止判定閾値
		val    stopLimitPit:Int           =  3             // ピット内停止判定閾値
		val    isDrivingDist:Int          =  40            // トラック上走行判定閾値
		val    laptimeHisNum:Int          =  8             // ラップタイム履歴保存数
		val    checkPointNum:Int          =  30            // インターバル計測用チェックポイント数
		val    speedTrapRange:Int         =  200           // スピードトラップ範囲
		val    speedTrapDataMax:Int       =  (speedTrapRange*2)     // スピードトラップ最大データ数
		val    speedTrapDataMin:Int       =  3             // スピードトラップ最小データ数
		val    speedDetectRange:Int       =  50            // 速度検出範囲
		val    joinSessionDistance:Int    =   50           // セッション途中参加時判定距離
	}
	//------------------------------------------------------------------------------
	fun initAll(){
		for(s in mdcl){s.init()}
		mdp.init()
		mdw.init()
		mdct.init()
	}
	//------------------------------------------------------------------------------
	@Throws(Exception::class)
	fun startSession(){
		// Starting a session discards all history from the previous one.
		initAll()
		mdw.time             = td.dw.time
		mdw.era              = td.dw.era
		mdw.track_number     = td.dw.track_number
		mdw.trackName        = xmlData.getTrackName(mdw.track_number)
		mdw.num_cars         = td.dw.num_cars
		mdw.sessionType      = td.dw.sessionType

		mdct.startSession(xmlData.getTrackName(td.dw.track_number),td.dw.getSessionName(),td.dw.player_car_index)
		// For example, a track of 5400 gives 5400 / 30 = 180 between checkpoints.
		mdct.checkPointDistance = td.dw.track_size / checkPointNum
		mdp.carIndex         = td.dw.player_car_index
		mdp.driverId         = (td.dcl.get(mdp.carIndex)).driverId
		mdp.fuelLeft         = td.dp.fuel_in_tank
		spdTrapEnd           = xmlData.getTrackSpeedTrap(mdw.track_number)

		for(i in 0..mdcl.size-1){
			val mdc = mdcl.get(i)
			mdc.driverId             = (td.dcl.get(i)).driverId
			mdc.initialDistance      = (td.dcl.get(i)).lapDistance
			mdc.initialTyreCompound  = (td.dcl.get(i)).tyreCompound
			// total_distance
			mdc.setTotalDistance(td.dw,td.dcl.get(i))
			setDriverName(i)
			// currentLapNumをセット
			mdc.historyLapNum.add(td.dcl.get(i).currentLapNum)
			mdc.historyIdx           = mdc.historyLapNum.size - 1
			// A car that already has a lap time when joining gets a placeholder speed-trap entry
			// and its best lap.
			if(td.dcl.get(i).lastLapTime > 1.0F){
				mdc.historySpeedTrapKPH.add(0.0F)
				// マスタベストラップデータ更新
				val bestLap = mdw.bestLapTime
				val blt     = td.dcl.get(i).bestLapTime
				if(blt > 0 && blt < bestLap.time){
					mdw.bestLapTime.set(blt,td.dcl.get(i).teamId,td.dcl.get(i).driverId,mdc.driverName,mdc.driverNameShort,
							9,0)
				}
				mdc.bestLapTime =blt
				if(!(td.dw.isSessionRace())){
					// クォリフ、練習のときはエントリ
					mdc.historyPitLap.add(0)
				}
			}
		}
		initIntervalData()  // インターバル計測用参照位置セット
		// ドライバーリンク
		linkDriver()
		// Telemetry-Appモジュール
		mdct.csvTA = CsvForTelemetryApp(td,xmlSettings,xmlData,dir,mdct.sid)
	}
 	//------------------------------------------------------------------------------
	@Throws(DocumentException::class)
	fun setDriverName(idx:Int){
		var n:String
		var s:String
		var nd:String
		var sd:String
		// ドライバー名をセット
		if(td.dw.player_car_index==idx){
			// プレイヤーカーの場合は設定から取得
			n=xmlSettings.getValue(xmlSettings.keyPlayerName)
			s=xmlSettings.getValue(xmlSettings.keyPlayerNameShort)
			nd=CommonConfig.defaultPlayerName
			sd=CommonConfig.defaultPlayerNameShort
		}else{
			n=xmlData.getDriverName(mdw.era,td.dcl.get(idx).driverId)
			s=xmlData.getDriverNameShort(mdw.era,td.dcl.get(idx).driverId)
			nd=CommonConfig.defaultDriverName
			sd=CommonConfig.defaultDriverNameShort
		}
		// Names longer than 20 characters fall back to the default. Short names must be exactly 3
		// characters.
		if(Funcs.checkLength(n,1,20)){
			mdcl.get(idx).driverName   = n
		}else{
			mdcl.get(idx).driverName   = nd
		}
		if(Funcs.checkLength(s,3,3)){
			mdcl.get(idx).driverNameShort = s
		}else{
			mdcl.get(idx).driverNameShort = sd
		}
		if(td.dw.player_car_index==idx){
			mdp.driverName      = mdcl.get(idx).driverName
			mdp.driverNameShort = mdcl.get(idx).driverNameShort
		}
	}
	//------------------------------------------------------------------------------
	fun initIntervalData(){
		// 開始地点をデータに合わせてチェックポイントを設定
		val rpos  = td.getRPL()
		var cpcsv = checkPointNum
		for(i in 0..rpos.size-1){
			val x   = rpos.get(i).idx // 順位順の車番
			val cln = td.dcl.get(x).currentLapNum
			val ld  = td.dcl.get(x).lapDistance.toDouble()
			// Checkpoints passed over the whole race. For example, lap 1 at distance 400 with
			// spacing 180 gives floor(2.22) = 2.
			val cpc = Math.floor((((ld)/mdct.checkPointDistance) + (checkPointNum * (cln -1 )))).toInt()
				 // 周回距離が1/4を超える、前の車よりチェックポイントが進んでいる、または負の場合は中止
				 if( (ld/td.dw.track_size)>0.25 || cpc>cpcsv || cpc < 0 ){return}
			// Earlier checkpoints are padded with 0, so index cpc holds the current lap time.
			for(j in 0..cpc-1){ mdcl.get(x).checkPointTime.add(j, 0.0F) }
			mdcl.get(x).checkPointTime.add(cpc, td.dcl.get(x).currentLapTime)
			mdcl.get(x).checkPointCount = cpc
			cpcsv = cpc
		}
	}
	//------------------------------------------------------------------------------
	fun linkDriver(){
		if(xmlSettings.getValue(xmlSettings.keyToggleLinkDriver).toBoolean()){
			if(td.dw.time>0 && (mdp.driverId != 100)){
			 // セッション時間が進んでいて、driverIdが100でない場合のみリンク
			 mdct.linker.server = xmlSettings.getValue(xmlSettings.keyLinkServer).ifEmpty { mdct.linker.server }
			 mdct.linker.link(xmlSettings.getValue(xmlSettings.keyLinkCh).toInt(),mdp.driverNameShort,td)
			}
		}
	}
	//------------------------------------------------------------------------------
	// TelemetryデータをMasterDataに取り込み、各クラスのメソッドを起動する
	@Throws(IOException::class, DocumentException::class)
	fun makeCoreData(){
		val ts = td.dw.track_size
		val rdist =  td.dw.track_size * td.dw.total_laps
		val cpd = mdct.checkPointDistance
		// セッション途中参加対応
		if(!mdct.flagInit && td.dcl.get(0).currentLapTime > 0){
			for(i in 0..td.rpos.size-1){
				if(mdcl.get(i).initialDistance+joinSessionDistance<td.dcl.get(i).lapDistance){
					// 初期位置よりjoinSessionDistance以上進んだらスタートポジションをコピー,フラグセット
					for(j in 0..td.rpos.size-1){
						mdcl.get(j).historyCarPositionStart = td.dcl.get(j).carPosition
					}
					mdct.flagInit = true
					break
				}
			}
		}
		// ドライバー名更新
		if(mdct.linker.linkStatus == mdct.linker.statDownloadSucceed){
			overrideDriver()
			// Marking the link as linked makes each download apply only once.
			mdct.linker.linkStatus = mdct.linker.statLinked
		}
		for(i in 0..td.rpos.size-1){
			val cln = td.dcl.get(i).currentLapNum
			val clt = td.dcl.get(i).currentLapTime
			val ld  = td.dcl.get(i).lapDistance
			// Distance from race start. For example, track 5000, lap 3, lapDistance 1200 gives
			// 11200.
			val dist=ts*(cln -1)+ld
			val flagPlayer = td.dw.player_car_index == i
			// total_distance更新
			mdcl.get(i).setTotalDistance(td.dw,td.dcl.get(i))
			// 動作状態を更新
			mdcl.get(i).isDriving(td.dw.time,td.dcl.get(i),td.dw)
			val hcli = mdcl.get(i).historyCurrentLapInvalid
			val cli = td.dcl.get(i).currentLapInvalid
			// One validity entry per history slot. A 0 may turn non-zero, but it is never reset
			// here.
			if(hcli.size>mdcl.get(i).historyIdx){
				// 最新ログのゼロだけは上書きする
				if(hcli.get(mdcl.get(i).historyIdx)==0 && cli != 0){hcli.set(mdcl.get(i).historyIdx,cli)}
			}else{hcli.add(cli)}
			// フューエル計算
			if(flagPlayer){
				checkFuel(i,td)
			}
			// ヒストリカルデータ取得
			if(!td.dw.isSessionRace() || td.dw.isSessionRace() && clt>0 && dist <= (rdist+cpd*2) ){ //  レース距離+2チェックポイントまで
				// ---- インターバル計測処理 ----
				makeIntervalData(rdist,cpd,dist,td.dw.time,mdcl.get(i))
				// ---- ピット状態チェック ----
				checkPit(cln,td.dw.time,flagPlayer,td.dw.isSessionPractice(),td.dw.isSessionRace(),td.dp,td.dcl.get(i),mdcl.get(i))
				// ---- スピードトラップ ----
				spdtrap.calc(td,td.dcl.get(i),mdcl.get(i),spdTrapEnd)
				// ---- セクタータイム,ラップデータ保存 ----
				recordSectorTime(mdcl.get(i),td.dw,td.dcl.get(i))
			}
			// CSV samples are matched by driverId, not by car index.
			if(mdp.driverId == mdcl.get(i).driverId){
				// csv用データ取得登録
				mdct.csvTA.buffering(0)
			}
		}
		// Intervals are computed after every car has been updated.
		updateInterval()
	}
	//------------------------------------------------------------------------------
	//	リンクされたドライバーで略称を上書き
	@Throws(DocumentException::class)
	fun overrideDriver(){
		var chan = xmlSettings.getValue(xmlSettings.keyLinkCh).toInt()
		var x:Int = 0
		// x follows the channel's position, so driverList[x] belongs to that channel.
		for(i in mdct.linker.channelList){
			if(i==chan){
				for(rec in 	mdct.linker.driverList.get(x)){
					val elements = rec.split(',')
					if(elements.size==2 && elements.get(0).length==6 && elements.get(1).length==3){
						// For example, "201705,XYZ" gives era 2017, id 5 and short name XYZ. Both
						// parts must be digits.
						val era = elements.get(0).substring(0,4).toInt()
						val id  = elements.get(0).substring(4,6).toInt()
						if(era==td.dw.era){
							for(j in 0..mdcl.size-1){
								val mdc=mdcl.get(j)
								if(mdc.driverId==id){
									mdc.driverNameShort = elements.get(1)
									if(mdw.bestLapTime.driverId == mdc.driverId){
										mdw.bestLapTime.driverNameShort = elements.get(1)
									}
									for(st in mdw.bestSectorTime){
										if(st.driverId == mdc.driverId){st.driverNameShort=elements.get(1)}
									}
								}
							}
						}
					}
				}
			}
			x++
		}
	}
	//------------------------------------------------------------------------------
	//	燃料使用状況チェック/保存
	fun checkFuel(idx:Int,td:TelemetryData){
		// 走行距離設定(負の場合はtrack_sizeで補正)
		var total_distance = td.dp.totalDistance
		var fuel_mix       = td.dp.fuel_mix
		var cons:Float = 0.0F
		// Whole track lengths are added until the total distance is not negative.
		while(total_distance<0)total_distance+=td.dw.track_size
			if(td.dcl.get(idx).currentLapTime>0){	cons  = mdp.fuelLeft - td.dp.fuel_in_tank      }
			val distWk           = total_distance-mdp.fuelPrevDistance
			// Only steps between 0 and 50 with fuel going down are counted. fuel_mix must be a
			// valid index into fuelUse.
			if(0 < distWk && distWk < 50 && cons>0){
				mdp.fuelUse[fuel_mix] +=cons
				mdp.fuelDistance[fuel_mix] += distWk
				mdp.fuelLeft           = td.dp.fuel_in_tank
				mdp.fuelPrevDistance   = total_distance
			}
		// 距離が負か50を超えたらリセット
		if(distWk >50 || distWk < 0 ){
			mdp.fuelLeft           = td.dp.fuel_in_tank
			mdp.fuelPrevDistance   = total_distance
		}
	}
	//------------------------------------------------------------------------------
	// インターバル計測
	fun makeIntervalData(rdist:Float,cpd:Float,dist:Float,time:Float,mdc:MasterDataCar){
			// A checkpoint counts only in the 10 units after it. For example, spacing 180 and dist
			// 365 gives cpc 2 with a window of 360 to 370. Samples outside that window are
			// skipped.
			val cpc    = (dist/cpd).toInt()
			val dist_s = cpc*cpd
			val dist_e = dist_s + 10
			if(dist_s<=dist && dist < dist_e){// チェックポイント通過直後のみ処理
				if(cpc>0){
					// The list is trimmed or padded so its size equals cpc. Skipped checkpoints
					// get the current time. A repeat inside the window keeps the first time.
					while(mdc.checkPointTime.size>cpc){
						mdc.checkPointTime.removeAt(cpc)
					}
					while(mdc.checkPointTime.size<cpc){
						mdc.checkPointTime.add(time)
					}
				}else{
					mdc.checkPointTime.clear()
				}
				mdc.checkPointCount = cpc
			}
	}
	//------------------------------------------------------------------------------
	// ピット状態チェック
	fun checkPit(cln:Int,time:Float,isPlayer:Boolean,isSessionPractice:Boolean,isSessionRace:Boolean,dp:DataPlayer,dc:DataCar,mdc:MasterDataCar){
		// ■outPitTime：ピット中は毎回更新
		if(dc.isInPit()){
			// Updated on every sample in the pit, so on exit it holds the exit time.
			mdc.outPitTime      = time
		}
		// ■inPitTime：ピット開始時刻を設定
		if( dc.isInPit() && !mdc.isInPit()){
			mdc.inPitTime       = time
			mdc.inPits          = dc.inPits
			mdc.pitStops       += 1
			// 決勝は現在周回、クォリフ、練習の場合1周前
			if(isSessionRace){
				mdc.historyPitLap.add(dc.currentLapNum)
			}else{
				mdc.historyPitLap.add(dc.currentLapNum-1)
			}
		}
		if(isSessionRace && dc.isInPitBox() && mdc.isInPitLane()){
			mdc.inPits          = dc.inPits
		}
		if(dc.isInPitLane() && mdc.isInPitBox() && mdc.isDriving ){
			mdc.inPits          = 3
		}
		// ■ピットレーン退出処理
		if(!dc.isInPit() && mdc.isInPit()){
			// inPitsは退出で０に
			mdc.inPits          = 0
			mdc.outPitTime      = time
			mdc.waitSector      = 1
			// Outside a race, leaving the pit starts a fresh lap. Sector splits and lap validity
			// are cleared, and so is the player's fuel baseline.
			if(!isSessionRace){
				mdc.historySectorTimeTmp.clear()
				mdc.historySectorTimeTmp.trimToSize()
				mdc.historyCurrentLapInvalid.set(mdc.historyIdx,0)
				if(isPlayer){
					mdp.clearFuel()
					mdp.fuelStart           = dp.fuel_in_tank
					mdp.fuelLeft            = dp.fuel_in_tank
					mdp.fuelPrevDistance    = dp.totalDistance
				}
			}
		}
		if(!isSessionRace){
			// In practice and qualifying, a stopped car counts as pitted. inPitTime is set only if
			// still 0.
			if(!mdc.isDriving){//練習とクォリフでは車輛停止時に2をセット
				mdc.inPits = 2
				if(mdc.inPitTime==0.0F){
					mdc.inPitTime      = time
				}
			}
		}
	}
	//------------------------------------------------------------------------------
	//インターバル更新
	fun updateInterval(){
		val    idxLeader        = td.rpos.get(0).idx
		if( td.dw.isSessionPractice() || td.dw.isSessionQualifying() ){
			// リーダーのbestlap
			val bestLeader = td.dcl.get(idxLeader).bestLapTime
			for(pos  in td.rpos){
				val best = td.dcl.get(pos.idx).bestLapTime
				if(best > 0.0  && best != CommonConfig.laptimeMax){
					mdcl.get(pos.idx).interval = best - bestLeader
				}
			}
		}
		if( td.dw.isSessionRace() ) {
			var idxFront= idxLeader
			// 順位順に前車と同じチェックポイントの通過時間を比較
			for(pos  in td.rpos){
				if(mdcl.get(pos.idx).checkPointCount > 0){
						// The time gap at the last checkpoint both cars passed. It needs the front
						// car to be at the same or a later checkpoint. The leader compares with
						// itself and gets 0.
						if(mdcl.get(idxFront).checkPointCount >=mdcl.get(pos.idx).checkPointCount && mdcl.get(pos.idx).isDriving){
								val c=mdcl.get(pos.idx).checkPointCount - 1        //通過済みチェックポイントのタイムを見る
								mdcl.get(pos.idx).interval = mdcl.get(pos.idx).checkPointTime.get(c) - mdcl.get(idxFront).checkPointTime.get(c)
						}else{
								mdcl.get(pos.idx).interval = 0.0F
						}
				}
				// The next car is compared with this one.
				idxFront = pos.idx
			}
		}else{// クォリフ、練習のときはベストラップで比較
			for(i in 0..td.dcl.size-1){
				if(td.dcl.get(i).bestLapTime > 0 && td.dcl.get(i).bestLapTime < CommonConfig.laptimeMax){
					// Gap between best laps. A car with no valid best gets 0.
					mdcl.get(i).interval = td.dcl.get(i).bestLapTime - td.dcl.get(idxLeader).bestLapTime
				}else{
					mdcl.get(i).interval = 0.0F
				}
			}
		}
	}
	//------------------------------------------------------------------------------
	//　セクタータイム情報書き込み
	@Throws(IOException::class, DocumentException::class)
	fun recordSectorTime(mdc:MasterDataCar,dw:DataWorld,dc:DataCar){
		when(dc.sector){
			0->{
				// sector1Time 0 marks a new lap. The previous lap is closed first, then the splits
				// are cleared.
				if(dc.sector1Time==0.0F){
					// 前周回のセクター3とラップを確定
					if( dc.lastLapTime > 0.0F && dc.currentLapNum > 1 && recordSectorTimeSub3(2,dw,dc,mdc) ){
						mdc.waitSector = 1
					}
					mdc.historySectorTimeTmp.clear()
				}
			}
			1->{
				// Sector 1 is recorded once per lap, and only after the lap time has passed the
				// split.
				if(mdc.historySectorTimeTmp.size==0 && ((dc.lastLapTime < 1.0F) || (dc.lastLapTime > dc.currentLapTime))){
					if(dc.currentLapTime > dc.sector1Time){
						if(recordSectorTimeSub1(0, dc.sector1Time, dw, dc, mdc)){
							mdc.inPitTime	= 0.0F
							mdc.waitSector	= 2
						}
					}
				}
			}
			2->{
				// Sector 2 requires sector 1 to be recorded already.
				if(mdc.historySectorTimeTmp.size==1 && ((dc.lastLapTime < 1.0F) || (dc.lastLapTime > dc.currentLapTime))){
					if(dc.currentLapTime > (dc.sector1Time+dc.sector2Time)){
						if(recordSectorTimeSub1(1, dc.sector2Time, dw, dc, mdc)){
							mdc.waitSector	= 0
						}
					}
				}
			}
		}
	}
	//------------------------------------------------------------------------------
	// セクター1,2のタイム仮登録
	fun recordSectorTimeSub1(idx:Int,time:Float,dw:DataWorld,dc:DataCar,mdc:MasterDataCar):Boolean{
		val    hst   = mdc.historySectorTimeTmp
		val    cln   = dc.currentLapNum
		var    ret   = false
		// Splits of 1 or less are ignored and return false, so waitSector is kept.
		if(time >1){
			hst.add(time)
			// 有効ラップならセッションベストタイム更新
			if(dc.isValidLap()){
				updateSessionSectorBest(cln,idx,mdc.historySectorTimeTmp,dc,mdc)
				// 車両ベストタイムも更新
				if(time < mdc.bestSectorTime.get(idx).time){
					mdc.bestSectorTime.get(idx).set(time,dc.teamId,dc.driverId,
							mdc.driverName,mdc.driverNameShort,dc.tyreCompound,cln)
				}
			}
			ret = true
		}
		return ret
	}
	//------------------------------------------------------------------------------
	// セクター3のタイム算出とラップデータ確定
	@Throws(IOException::class, DocumentException::class)
	fun recordSectorTimeSub3(idx:Int,dw:DataWorld,dc:DataCar,mdc:MasterDataCar):Boolean {
		val    hst   = mdc.historySectorTime.get(idx)
		val    cln   = dc.currentLapNum-1
		var    time  = 0.0F
		// Sector 3 = lap minus both splits, for example 90.0 - 30.2 - 31.5 = 28.3. Without both
		// splits the lap is not closed.
		if(mdc.historySectorTimeTmp.size==2){time  = dc.lastLapTime - mdc.historySectorTimeTmp.get(0) - mdc.historySectorTimeTmp.get(1)}
		var    ret   = false
		// hst.size equal to historyIdx means this slot has no sector 3 yet, so each lap closes
		// once.
		if(dc.currentLapNum > mdc.historyLapNum.get(mdc.historyIdx) && hst.size == mdc.historyIdx && time > 0.0F){
			ret = true
			// セクタータイム履歴保存
			mdc.historySectorTime.get(0).add(mdc.historySectorTimeTmp.get(0))
			mdc.historySectorTime.get(1).add(mdc.historySectorTimeTmp.get(1))
			mdc.historySectorTimeTmp.add(time)
			hst.add(time)
			mdc.historyLapTime.add(dc.lastLapTime)
			mdc.historyCarPosition.add(dc.carPosition)
			// タイヤの種類保存(ピット中は前周回の値、最初はイニシャル値)
			if(dc.isInPit()) {
				if (mdc.historyIdx > 0) {
					mdc.historyTyreCompound.add(mdc.historyTyreCompound.get(mdc.historyIdx - 1))
				} else {
					mdc.historyTyreCompound.add(mdc.initialTyreCompound)
				}
			}else{
				mdc.historyTyreCompound.add(dc.tyreCompound)
			}
			// Valid判定
			if( mdc.isValidLap(mdc.historyIdx) && (dw.isSessionRace() || !dc.isInPit()) ){
				if(time > 1.0F && time < mdc.bestSectorTime.get(idx).time ){
					mdc.bestSectorTime.get(idx).set(time,dc.teamId,mdc.driverId,
							mdc.driverName,mdc.driverNameShort,
							dc.tyreCompound,cln)
				}
				updateSessionSectorBest(cln, idx, mdc.historySectorTimeTmp, dc, mdc)
				if(dc.bestLapTime > 1.0F && dc.bestLapTime < mdw.bestLapTime.time){
					mdw.bestLapTime.set(dc.bestLapTime,dc.teamId,mdc.driverId,
							mdc.driverName,mdc.driverNameShort,
							dc.tyreCompound,cln)
				}
				mdc.bestSectorTimeSave = mdc.bestSectorTime
				// 自車かつピット外ならCSV書き込み
				if(mdp.driverId == mdc.driverId && !mdc.isInPit() ){
					mdct.csvTA.add(1)
					mdct.csvTA.write()
					if(mdct.csvCL.isFast(dc.lastLapTime)){
						mdct.csvCL.loadCsvStr(mdct.csvTA.getCsvStr())
					}
				}
			}else{
				// invalidは保存値に戻す
				mdc.bestSectorTime	= mdc.bestSectorTimeSave
			}
			// csv開始
			if(mdp.driverId == mdc.driverId ){
				mdct.csvTA.start()
			}
			// 次の周回の履歴インデックスを追加
			if(hst.size == mdc.historyLapNum.size){
				mdc.historyLapNum.add(dc.currentLapNum)
				mdc.historyIdx   =   mdc.historyLapNum.size-1
			}
		}
		return ret
	}
	//------------------------------------------------------------------------------
	fun updateSessionSectorBest(cln:Int,idx:Int,stime:ArrayList<Float>,dc:DataCar,mdc:MasterDataCar){
		// セッションベストタイム更新
		if( stime.get(idx) > 1.0f && stime.get(idx) < mdw.bestSectorTime.get(idx).time ){
			mdw.bestSectorTime.get(idx).set(stime.get(idx), dc.teamId, dc.driverId, mdc.driverName, mdc.driverNameShort, dc.tyreCompound, cln)
		}
	}
	//------------------------------------------------------------------------------
	// テレメトリ送信データの車番・距離 リスト作成
	fun getTPL():ArrayList<PosData>{
		// Lists driving cars with a positive position, sorted by PosComparatorR. The list is
		// rotated so the player, or else the leader, comes first.
		var tpos      = ArrayList<PosData>()
		var tmp       = ArrayList<PosData>()
		var idxLeader = 0
		var top       = 0
		// Sentinel above any race position, so the lowest carPosition becomes the leader.
		var posLeader = 99
		var found:Boolean = false
		val pci   = td.dw.player_car_index
		// 車番転写
		for(i in 0..td.dcl.size-1){
			// 車番・距離
			var pos = td.dcl.get(i).carPosition            // 走行中でcarPosition > 0 のみ
			if(pos > 0 && mdcl.get(i).isDriving){
				if(posLeader > pos){
					idxLeader = i
					posLeader = pos
				}
				tmp.add(  PosData(i,td.dcl.get(i).lapDistance.toInt())	)
			}
		}
		Collections.sort(tmp, TelemetryData.PosComparatorR())
		// プレイヤー走行中はプレイヤー、それ以外はリーダーを先頭に並べ替え
		if( mdcl.get(pci).isDriving ){
			top = pci
		}else{
			top = idxLeader
		}
		// Two passes rotate the list, from top to the end and then from the start to just before
		// top. If top is missing, the result is empty.
		for(item in tmp){
			if(item.idx == top){
				found=true
			}
			if(found){tpos.add( PosData(item.idx,item.pos) )}
		}
		for(item in tmp){
			if(item.idx == top){
				found=false
			}
			if(found){tpos.add( PosData(item.idx,item.pos) )}
		}
		val size = tpos.size // リスト数
		if( mdcl.get(pci).isDriving ){
			// 末尾を先頭に
			if(size>=3){
				shiftTpos(tpos,size)
			}
			if(size>=5){
				shiftTpos(tpos,size)
			}
		}
		return tpos
	}
	//------------------------------------------------------------------------------
	// 末尾要素を先頭へ移動
	fun shiftTpos(tpos:ArrayList<PosData>,size:Int){
		// size must equal tpos.size.
		val mv = tpos.get(size-1)
		tpos.removeAt(size-1)
		tpos.add(0,mv)
	}
}
//------------------------------------------------------------------------------
