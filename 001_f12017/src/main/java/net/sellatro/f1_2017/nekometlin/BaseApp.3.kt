package net.sellatro.f1_2017.nekometlin

import javafx.application.Application

import net.sellatro.f1_2017.lib.BestTime
import net.sellatro.f1_2017.lib.CommonConfig
import net.sellatro.f1_2017.lib.Funcs
import net.sellatro.f1_2017.nekometlin.view.Controller
import net.sellatro.f1_2017.nekometlin.view.TableCompareCsv
import net.sellatro.f1_2017.nekometlin.view.TableDriverData
import net.sellatro.f1_2017.nekometlin.view.TableFastests
import net.sellatro.f1_2017.nekometlin.view.TableFuel
import net.sellatro.f1_2017.nekometlin.view.TableLapTimes
import net.sellatro.f1_2017.nekometlin.view.TableMultiInfo
import net.sellatro.f1_2017.nekometlin.view.TableTiming
import net.sellatro.f1_2017.nekometlin.view.TableTrackPos
import net.sellatro.f1_2017.nekometlin.view.ViewData

abstract class BaseApp : Application()
{
	lateinit var controller :Controller	//コントローラ
	lateinit var tTT : TableTiming			//TAB:TIMING
	lateinit var tTP : TableTrackPos			//TAB:TRACK POS.
	lateinit var tMI : 						//TAB:MULTI INFO
		TableMultiInfo
	lateinit var tFU : TableFuel				//TAB:FUEL
	lateinit var tFS : TableFastests			//TAB:FASTESTS
	lateinit var tLT : TableLapTimes			//TAB:LAP TIMES
	lateinit var tDD : TableDriverData		//TAB:DRIVER DATA
	lateinit var tCC : TableCompareCsv		//TAB:COMPARE CSV

	private var lastUpdateNano = System.nanoTime()		// ScreenUpdate最終実行日時（System.nanoTime()）
	private var flagForceUpdate = false					// 強制更新フラグ


	/*****************************************************************************
	 * 	説明 ：	画面描画
	 * @return	なし
	 *
	 *****************************************************************************/
	protected fun updateScreen() {
		var fastLastIdx = -1
		var fastLastTime = CommonConfig.laptimeMax

		if ( ms.stat == 0 ) {
			// vdのコピーを作成
			val vd = ms.vd.clone() as ViewData

			//-----------------------------------------------------------
			//メッセージログの描画
			//-----------------------------------------------------------
			if ( !vd.msgbuf.isEmpty() ) {
				controller.messageLog.text = vd.msgbuf.clear
			}

			//------------------------------------------------
			//eraが設定されている場合のみ描画する
			//------------------------------------------------
			if ( vd.era != 0 ) {

				//------------------------------------------------
				//リスタート時に各テーブルを初期化する
				//------------------------------------------------
				if ( vd.isRestart ) {
					controller.tableTiming.reset()
					controller.tableTrackPos.reset()
					controller.tableMultiInfo.reset()
					controller.tableFuel.reset()
					controller.tableFastests.reset()
					controller.tableLapTimes.reset()
					controller.tableDriverData.reset()
				}

				//------------------------------------------------
				//以降、コピーデータのみを操作する
				//------------------------------------------------
				controller.tmTrack.text = vd.trackName
				controller.tmTracksize.text = vd.trackSize
				controller.tmSessiontype.text = vd.sessionName
				controller.tmPitlimit.text = String.format( "PL:%d/%d", vd.pitLimitKPH, vd.pitLimitMPH )

				//ヘッドタイムギャップ
				controller.tmHeadGap.text = vd.headGap

				//セッションタイム
				controller.tmTime.text = Funcs.toTimeSec( vd.time, 1, 0 )

				//ラップ数 ＊レース以外はプレイヤーのラップ
				if ( vd.isSessionRace ) {
					controller.tmLap.text = String.format( "%d / %d", vd.lap, vd.lapTotal )
				}
				else {
					controller.tmLap.text = String.format( "%d / %d", vd.tt[vd.pci].lap, vd.lapTotal )
				}

				//フラグエフェクト
				controller.setStyleFlag( vd.vehicleFIAFlags )

				//------------------------------------------------
				//テーブルの再描画
				//------------------------------------------------
				//①タイム
				if ( controller.timing.isVisible ) {
					tTT.removeGridStylePlayer( tTT.pciSave )
					for ( i in 0 .. vd.tt.size - 1 ) {
						//ポジション
						tTT.setGridValue( tTT.cPos, i, vd.pos[i] )
						//ポジション変化
						tTT.setGridValue( tTT.cPosChg, i, String.format( "%+d", vd.tt[i].posChg ) )
						tTT.setGridStylePosChg( i, vd.tt[i].posChg )
						//ドライバ
						tTT.setGridValue( tTT.cDriver, i, vd.tt[i].driverNameShort )
						tTT.setGridStyleTeam( i, vd.tt[i].teamId, vd.era )

						//周回数・周回進捗率
						tTT.setGridValue( tTT.cLap, i, vd.tt[i].lap )
						tTT.setGridValue( tTT.cLapPct, i, String.format( "%d%%", vd.tt[i].lapPct ) )
						tTT.setGridStyleLap( i, vd.tt[i].sector )
						if ( vd.tt[i].lapInvalid == 1 ) {
							tTT.addGridStyleLapInvalid( i, tTT.cLap )
							tTT.addGridStyleLapInvalid( i, tTT.cLapPct )
						}

						//ギャップ / インターバル
						//レースで走行していない場合
						if ( vd.isSessionRace && !vd.tt[i].isDriving ) {
							tTT.setGridValue( tTT.cGap, i, "DNF" )
							tTT.setGridStyleInterval( i, 99.999f )
						}
						//走行中
						else {
							tTT.setGridValue( tTT.cGap, i, Funcs.toTimeAuto( vd.tt[i].interval, 0, 1, 60 ) )
							if ( vd.isSessionRace ) {
								tTT.setGridStyleInterval( i, vd.tt[i].interval )
							}
						}

						//直前ラップ
						tTT.setGridValue( tTT.cLast, i, Funcs.toTimeAuto( vd.tt[i].lastLapTime, 0, 0, 600 ) )
						tTT.setGridStyleTime( i, tTT.cLast, vd.tt[i].lastLapTime, vd.tt[i].bestLapTime, vd.bestLapTime.time )
						if ( vd.tt[i].lastLapInvalid == 1 ) {
							tTT.addGridStyleLapInvalid( i, tTT.cLast )
						}
						if ( vd.tt[i].lastLapDiff < 0.0f ) {
							tTT.addGridStyleLastLapFaster( i, tTT.cLast )
						}
						if ( vd.tt[i].lastLapDiff > 0.0f ) {
							tTT.addGridStyleLastLapSlower( i, tTT.cLast )
						}

						//ベストラップ
						tTT.setGridValue( tTT.cBest, i, Funcs.toTimeAuto( vd.tt[i].bestLapTime, 0, 0, 600 ) )
						tTT.setGridStyleTime( i, tTT.cBest, vd.tt[i].bestLapTime, vd.tt[i].bestLapTime, vd.bestLapTime.time )

						//セクタタイム
						tTT.setGridValue( tTT.cS1, i, Funcs.toTimeAuto( vd.tt[i].sector1Time, 0, 0, 600 ) )
						tTT.setGridStyleTime( i, tTT.cS1, vd.tt[i].sector1Time, vd.tt[i].bestSector1Time, vd.bestSectorTime[0].time )
						tTT.setGridValue( tTT.cS2, i, Funcs.toTimeAuto( vd.tt[i].sector2Time, 0, 0, 600 ) )
						tTT.setGridStyleTime( i, tTT.cS2, vd.tt[i].sector2Time, vd.tt[i].bestSector2Time, vd.bestSectorTime[1].time )
						tTT.setGridValue( tTT.cS3, i, Funcs.toTimeAuto( vd.tt[i].sector3Time, 0, 0, 600 ) )
						tTT.setGridStyleTime( i, tTT.cS3, vd.tt[i].sector3Time, vd.tt[i].bestSector3Time, vd.bestSectorTime[2].time )

						//スピード
						tTT.setGridValue( tTT.cKPH, i, String.format( "%.2f", vd.tt[i].speedTrapKPHMax ) )
						tTT.setGridStyleKPH( i, vd.tt[i].speedTrapKPHMax )

						//タイヤ
						tTT.setGridStyleTyre( i, vd.tt[i].ts )
						tTT.setGridValue( tTT.cTyre, i, vd.tt[i].ts, 1 )
						tTT.setGridStyleTyre( i, vd.tt[i].ts )

						//ピットストップ
						tTT.setGridValue( tTT.cPit, i, vd.tt[i].pitStr )
						tTT.setGridStylePit( i, vd.tt[i].inPits )

						//ペナルティ
						tTT.setGridValue( tTT.cPen, i, vd.tt[i].penalties )

						//最速直前ラップ判定用：走行中で無効ラップでなく、これまでの最速直前ラップより速い
						if ( vd.tt[i].isDriving && vd.tt[i].lastLapInvalid == 0 && vd.tt[i].lastLapTime > 0.0f && vd.tt[i].lastLapTime < fastLastTime ) {
							fastLastTime = vd.tt[i].lastLapTime
							fastLastIdx = i
						}

						//プレイヤーカー強調表示
						if ( i == vd.pci ) {
							tTT.addGridStylePlayer( i )
							tTT.pciSave = i
						}
					}

					//直前ラップ最速ラップ強調表示
					if ( fastLastIdx >= 0 ) {
						tTT.setGridStyleFastLastLap( fastLastIdx, tTT.cLast )
					}
				}

				//②ポジション
				if ( controller.tpos.isVisible ) {
					for ( i in 0 .. vd.tp.size - 1 ) {
						tTP.setGridValue( tTP.cPos, i, vd.tp[i].cp )
						tTP.setGridValue( tTP.cDriver, i, vd.tp[i].dns )
						tTP.setGridValue( tTP.cDist, i, vd.tp[i].dist )
						tTP.setGridStyleTeam( i, vd.tp[i].tid, vd.era )
						tTP.setGridStylePit( i, vd.tp[i].inPits )
					}
				}

				//③マルチインフォメーション
				if ( controller.multiInfo.isVisible ) {
					setMultiInfo( tMI, tMI.cTyrePressure, tMI.fmtPressure, vd.mi.tyresPressure as Array<Any> )
					setMultiInfo( tMI, tMI.cTyreDamage, tMI.fmtPercent, vd.mi.tyresDamage as Array<Any> )
					setMultiInfo( tMI, tMI.cTyreTemp, tMI.fmtTemperature, vd.mi.tyresTemperature as Array<Any> )
					setMultiInfo( tMI, tMI.cBrake, tMI.fmtTemperatureF, vd.mi.brakesTemp as Array<Any> )

					setMultiInfo( tMI, tMI.cWing, tMI.fmtPercent,
							arrayOf( 100 - vd.mi.rearWingDamage, null, 100 - vd.mi.frontLeftWingDamage, 100 - vd.mi.frontRightWingDamage ) as Array<Any> )

					tMI.setGridValue( tMI.cBrake, tMI.rExtra, String.format( tMI.fmtPercent, vd.mi.frontBrakeBias ) )

					tMI.setGridStyleDrs( vd.mi.drs, vd.mi.drsAllowed )
					tMI.setGridStyleWing( tMI.rFL, vd.mi.frontLeftWingDamage )
					tMI.setGridStyleWing( tMI.rFR, vd.mi.frontRightWingDamage )
					tMI.setGridStyleWing( tMI.rRL, vd.mi.rearWingDamage )
					tMI.setGridStyleTyreDamage( tMI.rFL, vd.mi.tyresDamage[2] )
					tMI.setGridStyleTyreDamage( tMI.rFR, vd.mi.tyresDamage[3] )
					tMI.setGridStyleTyreDamage( tMI.rRL, vd.mi.tyresDamage[0] )
					tMI.setGridStyleTyreDamage( tMI.rRR, vd.mi.tyresDamage[1] )
					tMI.setGridStyleTyreTemperature( tMI.rFL, vd.mi.tyresTemperature[2] )
					tMI.setGridStyleTyreTemperature( tMI.rFR, vd.mi.tyresTemperature[3] )
					tMI.setGridStyleTyreTemperature( tMI.rRL, vd.mi.tyresTemperature[0] )
					tMI.setGridStyleTyreTemperature( tMI.rRR, vd.mi.tyresTemperature[1] )
					tMI.setGridStyleBrakeTemperature( tMI.rFL, vd.mi.brakesTemp[2].toInt() )
					tMI.setGridStyleBrakeTemperature( tMI.rFR, vd.mi.brakesTemp[3].toInt() )
					tMI.setGridStyleBrakeTemperature( tMI.rRL, vd.mi.brakesTemp[0].toInt() )
					tMI.setGridStyleBrakeTemperature( tMI.rRR, vd.mi.brakesTemp[1].toInt() )
				}

				//④燃料制御
				if ( controller.fuel.isVisible ) {
					tFU.setGridValue( tFU.cData, tFU.rMix, tFU.fuelMix[vd.fu.fuelMix] )
					tFU.setGridValue( tFU.cData, tFU.rLeft, String.format( "%.2fkg", vd.fu.fuelInTank ) )
					tFU.setGridValue( tFU.cData, tFU.rKGpL, String.format( "%.2f", vd.fu.fuelPerLap ) )
					tFU.setGridValue( tFU.cData, tFU.rLaps, String.format( "%.2f", vd.fu.fuelLeftLaps ) )

					//レースのみ、目標値を符号付きで表示し強調する
					if ( vd.isSessionRace ) {
						tFU.setGridValue( tFU.cData, tFU.rTarget, String.format( "%+.2f", vd.fu.fuelTarget ) )
						tFU.setGridStyleFuelTarget( vd.fu.fuelTarget )
					}
					else {
						tFU.setGridValue( tFU.cData, tFU.rTarget, String.format( "%.2f", vd.fu.fuelTarget ) )
					}
				}

				//⑤ファステスト
				if ( controller.fastests.isVisible ) {
					val dataFastest = ArrayList<BestTime>()
					dataFastest.add( vd.bestLapTime )
					for ( it in vd.bestSectorTime ) dataFastest.add( it )

					var i = 0
					for ( it in dataFastest ) {
						val ts = tFS.getTyreStr( it.tyreCompound, vd.era )
						tFS.setGridValue( tFS.cDriver, i, it.driverNameShort )
						tFS.setGridValue( tFS.cTime, i, Funcs.toTimeAuto( it.time, 0, 0, 600 ) )
						tFS.setGridValue( tFS.cLap, i, String.format( "L %2d", it.lap ) )
						tFS.setGridValue( tFS.cTyre, i, ts, 1 )

						tFS.setGridStyleTyre( i, ts )
						tFS.setGridStyleTeam( i, it.teamId, vd.era )
						i++
					}
				}

				//⑥ラップタイム
				if ( controller.laptimes.isVisible ) {
					for ( i in 0 .. vd.lt.size - 1 ) {
						val ts = tLT.getTyreStr( vd.lt[i].tyreCompound, vd.era )

						tLT.setGridValue( tLT.cLap, i, vd.lt[i].lap )
						tLT.setGridValue( tLT.cTime, i, Funcs.toTimeAuto( vd.lt[i].lapTime, 0, 0, 600 ) )
						tLT.setGridValue( tLT.cTyre, i, ts, 1 )
						tLT.setGridStyleTime( i, tLT.cTime, vd.lt[i].lapTime, vd.tt[vd.pci].bestLapTime, vd.bestLapTime.time )
						if ( vd.lt[i].lapInvalid != 0 ) {
							tLT.addGridStyleLapInvalid( i, tLT.cTime )
						}
						tLT.setGridStyleTyre( i, ts )
					}
				}

				//⑦ドライバデータ
				if ( controller.driverData.isVisible ) {
					controller.ddTitle.text = vd.ddTitleLabel
					for ( i in 0 .. vd.dd.size - 1 ) {
						val ts = tDD.getTyreStr( vd.dd[i].tyreCompound, vd.era )
						//データ有り
						if ( vd.dd[i].lap > 0 ) {
							tDD.setGridValue( tDD.cLap, i, vd.dd[i].lap )
							tDD.setGridValue( tDD.cTime, i, Funcs.toTimeAuto( vd.dd[i].lapTime, 0, 0, 600 ) )
							tDD.setGridValue( tDD.cS1, i, Funcs.toTimeAuto( vd.dd[i].sector1Time, 0, 0, 600 ) )
							tDD.setGridValue( tDD.cS2, i, Funcs.toTimeAuto( vd.dd[i].sector2Time, 0, 0, 600 ) )
							tDD.setGridValue( tDD.cS3, i, Funcs.toTimeAuto( vd.dd[i].sector3Time, 0, 0, 600 ) )
							tDD.setGridValue( tDD.cTyre, i, ts, 1 )
							tDD.setGridValue( tDD.cKPH, i, String.format( "%.2f", vd.dd[i].speedTrapKPH ) )
							tDD.setGridValue( tDD.cPit, i, vd.dd[i].pit )
						}
						//データなし
						else {
							tDD.setGridValue( tDD.cLap, i, "" )
							tDD.setGridValue( tDD.cTime, i, "" )
							tDD.setGridValue( tDD.cS1, i, "" )
							tDD.setGridValue( tDD.cS2, i, "" )
							tDD.setGridValue( tDD.cS3, i, "" )
							tDD.setGridValue( tDD.cTyre, i, "" )
							tDD.setGridValue( tDD.cKPH, i, "" )
							tDD.setGridValue( tDD.cPit, i, "" )
						}
						tDD.setGridStyleTime( i, tDD.cTime, vd.dd[i].lapTime, vd.tt[vd.ddIdx].bestLapTime, vd.bestLapTime.time )
						tDD.setGridStyleTime( i, tDD.cS1, vd.dd[i].sector1Time, vd.tt[vd.ddIdx].bestSector1Time, vd.bestSectorTime[0].time )
						tDD.setGridStyleTime( i, tDD.cS2, vd.dd[i].sector2Time, vd.tt[vd.ddIdx].bestSector2Time, vd.bestSectorTime[1].time )
						tDD.setGridStyleTime( i, tDD.cS3, vd.dd[i].sector3Time, vd.tt[vd.ddIdx].bestSector3Time, vd.bestSectorTime[2].time )
						tDD.setGridStyleTyre( i, ts )
						if ( vd.dd[i].lapInvalid == 1 ) {
							tDD.addGridStyleLapInvalid( i, tDD.cTime )
						}
						if ( vd.dd[i].previousLapDiff < 0 ) {
							tDD.addGridStyleLastLapFaster( i, tDD.cTime )
						}
						if ( vd.dd[i].previousLapDiff > 0 ) {
							tDD.addGridStyleLastLapSlower( i, tDD.cTime )
						}
						if ( vd.dd[i].previousS1Diff < 0 ) {
							tDD.addGridStyleLastLapFaster( i, tDD.cS1 )
						}
						if ( vd.dd[i].previousS1Diff > 0 ) {
							tDD.addGridStyleLastLapSlower( i, tDD.cS1 )
						}
						if ( vd.dd[i].previousS2Diff < 0 ) {
							tDD.addGridStyleLastLapFaster( i, tDD.cS2 )
						}
						if ( vd.dd[i].previousS2Diff > 0 ) {
							tDD.addGridStyleLastLapSlower( i, tDD.cS2 )
						}
						if ( vd.dd[i].previousS3Diff < 0 ) {
							tDD.addGridStyleLastLapFaster( i, tDD.cS3 )
						}
						if ( vd.dd[i].previousS3Diff > 0 ) {
							tDD.addGridStyleLastLapSlower( i, tDD.cS3 )
						}
					}
				}

				//⑧コンペア
				if ( controller.compareCsv.isVisible && vd.tt[vd.pci].isDriving ) {
					for ( i in 0 .. vd.cc.size - 1 ) {

						tCC.setGridValue( tCC.cDriver, i, vd.cc[i].name )

						//タイム表示形式
						var timeFmt = 0
						//コンペアデータが有効な場合
						if ( i > 0 && vd.ccComp ) {
							timeFmt = 1
							tCC.setGridStylePosNeg( tCC.cGap, i, vd.cc[i].gap )
							tCC.setGridStylePosNeg( tCC.cSpeed, i, vd.cc[0].speed - vd.cc[i].speed )
							tCC.setGridStylePosNeg( tCC.cThrottle, i, vd.cc[0].throttle - vd.cc[i].throttle )
						}
						else {
							tCC.setGridStylePosNeg( tCC.cGap, i, 0.0f )
							tCC.setGridStylePosNeg( tCC.cSpeed, i, 0.0f )
							tCC.setGridStylePosNeg( tCC.cThrottle, i, 0.0f )
						}
						tCC.setGridValue( tCC.cGap, i, Funcs.toTimeGap( vd.cc[i].gap, 0, timeFmt ) )
						tCC.setGridValue( tCC.cSpeed, i, String.format( "%6.2f", vd.cc[i].speed ) )
						tCC.setGridValue( tCC.cThrottle, i, String.format( "%6.2f", vd.cc[i].throttle ) )
						tCC.setGridValue( tCC.cBrake, i, String.format( "%6.2f", vd.cc[i].brake ) )
						tCC.setGridValue( tCC.cSteer, i, String.format( "%s%6.2f", vd.cc[i].steerDirection, vd.cc[i].steer ) )
						tCC.setGridValue( tCC.cGear, i, vd.cc[i].gear )
					}
				}
			}

			//コンペアタイトル
			controller.cpTitle.text = vd.ccTitle

			//---------------------------------------------
			//画面更新処理完了とする
			//---------------------------------------------
			ms.stat++
			lastUpdateNano = System.nanoTime()
			flagForceUpdate = false
		}
	}

}
