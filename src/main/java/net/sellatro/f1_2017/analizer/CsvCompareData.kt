package net.sellatro.f1_2017.analizer

/**
 * Compare CSV file data bank.
 */
class CsvCompareData : Cloneable {
    // ラップタイム
    var time: Float = 0f
    // 周回状態における走行距離（LapDistance）
    var lapDistance: Float = 0f
    // 速度（km/h）
    var speed: Float = 0f
    // スロットル
    var throttle: Float = 0f
    // ステア
    var steer: Float = 0f
    // ブレーキ
    var brake: Float = 0f
    // ギア
    var gear: Int = 0

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): CsvCompareData {
        // Copies each field; all are primitives, so the clone shares no state with the original.
        return super.clone() as CsvCompareData
    }
}
