package com.selrefen.pokercalc.ui.range

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import com.selrefen.pokercalc.billing.ProFeature
import com.selrefen.pokercalc.engine.HandClass
import com.selrefen.pokercalc.engine.HandRange
import com.selrefen.pokercalc.engine.HandRanking
import com.selrefen.pokercalc.engine.RangeBreakdown
import com.selrefen.pokercalc.engine.RangeParseException
import com.selrefen.pokercalc.ui.pro.ProGate
import kotlin.Pair
import kotlin.jvm.functions.Function2

/**
 * Passing null clears the error. A non-null value is the token that failed to parse.
 */
private fun setParseError(parseErrorState: MutableState<String?>, s: String?) {
    parseErrorState.value = s
}

private fun getPercent(percentState: MutableFloatState): Float {
    return percentState.floatValue
}

private fun setPercent(percentState: MutableFloatState, f: Float) {
    percentState.floatValue = f
}

/**
 * A grid edit always yields a valid range, so the text is regenerated from it and any parse error
 * is cleared. This keeps the notation field, the error and the percent in step with the grid.
 */
private fun setFromGrid(rangeState: MutableState<HandRange>, textState: MutableState<String>, parseErrorState: MutableState<String?>, percentState: MutableFloatState, r: HandRange) {
    setRange(rangeState, r)
    setText(textState, r.toNotation())
    setParseError(parseErrorState, null)
    // The fraction is scaled to a percent for display. For example, a fraction of 0.25 gives 25.0.
    setPercent(percentState, (r.fraction * 100).toFloat())
}

/**
 * Text is stored before parsing, so the field keeps what was typed even when it fails to parse. On
 * failure the range and percent keep their last valid values and only the error changes. This lets
 * a half-typed range sit in the field without wiping the grid.
 */
private fun applyNotation(textState: MutableState<String>, rangeState: MutableState<HandRange>, percentState: MutableFloatState, parseErrorState: MutableState<String?>, s: String) {
    setText(textState, s)
    try {
        setRange(rangeState, HandRange.parse(s))
        // The percent is read back from the range stored on the line above, so it always matches
        // the range just parsed. For example, a fraction of 0.15 gives 15.0.
        setPercent(percentState, (getRange(rangeState).fraction * 100).toFloat())
        setParseError(parseErrorState, null)
    } catch (e: RangeParseException) {
        // Only RangeParseException is handled here, and its token becomes the error shown. Any
        // other exception from parsing propagates to the caller.
        setParseError(parseErrorState, e.token)
    }
}

private fun getLatest(latestState: State<Function2<HandRange, RangeTags, Unit>>): Function2<HandRange, RangeTags, Unit>{
    return latestState.value
}

private fun getOutside(outsideState: State<Pair<HandRange, RangeTags>>): Pair<HandRange, RangeTags> {
    return outsideState.value
}

private fun getBrush(brushState: MutableState<Int>): Int{
    return brushState.value
}

internal fun setBrush(brushState: MutableState<Int>, i: Int){
    brushState.value = i
}

private fun getBottomMode(bottomModeState: MutableState<Boolean>): Boolean{
    return bottomModeState.value
}

private fun setBottomMode(bottomModeState: MutableState<Boolean>, z: Boolean){
    bottomModeState.value = z
}

private fun getGroupsOpen(groupsOpenState: MutableState<Boolean>): Boolean{
    return groupsOpenState.value
}

private fun setGroupsOpen(groupsOpenState: MutableState<Boolean>, z: Boolean){
    groupsOpenState.value = z
}

private fun getDetailsOpen(detailsOpenState: MutableState<Boolean>): Boolean{
    return detailsOpenState.value
}

private fun setDetailsOpen(detailsOpenState: MutableState<Boolean>, z: Boolean){
    detailsOpenState.value = z
}

private fun getComboEditor(comboEditorState: MutableState<HandClass?>): HandClass?{
    return comboEditorState.value
}

private fun setComboEditor(comboEditorState: MutableState<HandClass?>, hc: HandClass?){
    comboEditorState.value = hc
}

private fun getShowHeat(showHeatState: MutableState<Boolean>): Boolean{
    return showHeatState.value
}

private fun setShowHeat(showHeatState: MutableState<Boolean>, z: Boolean){
    showHeatState.value = z
}

private fun getBreakdown(breakdownState: MutableState<RangeBreakdown?>): RangeBreakdown?{
    return breakdownState.value
}

private fun setBreakdown(breakdownState: MutableState<RangeBreakdown?>, breakdown: RangeBreakdown?){
    breakdownState.value = breakdown
}

private fun getHeatLoading(heatLoadingState: MutableState<Boolean>): Boolean{
    return heatLoadingState.value
}

private fun setHeatLoading(heatLoadingState: MutableState<Boolean>, z: Boolean){
    heatLoadingState.value = z
}

private fun getPresetsOpen(presetsOpenState: MutableState<Boolean>): Boolean{
    return presetsOpenState.value
}

private fun setPresetsOpen(presetsOpenState: MutableState<Boolean>, z: Boolean){
    presetsOpenState.value = z
}

private fun getSaveDialog(saveDialogState: MutableState<Boolean>): Boolean{
    return saveDialogState.value
}

private fun setSaveDialog(saveDialogState: MutableState<Boolean>, z: Boolean){
    saveDialogState.value = z
}

private fun getNewName(newNameState: MutableState<String>): String{
    return newNameState.value
}

private fun setNewName(newNameState: MutableState<String>, s: String){
    newNameState.value = s
}

private fun getMoreOpen(moreOpenState: MutableState<Boolean>): Boolean{
    return moreOpenState.value
}

private fun setMoreOpen(moreOpenState: MutableState<Boolean>, z: Boolean){
    moreOpenState.value = z
}

private fun getHovered(hoveredState: MutableState<HandClass?>): HandClass?{
    return hoveredState.value
}

internal fun setHovered(hoveredState: MutableState<HandClass?>, hc: HandClass?){
    hoveredState.value = hc
}

internal fun getCurrentTags(currentTagsState: MutableState<RangeTags>): RangeTags{
    return currentTagsState.value
}

private fun setCurrentTags(currentTagsState: MutableState<RangeTags>, tags: RangeTags){
    currentTagsState.value = tags
}

internal fun getCurrentPaint(currentPaintState: MutableState<Subrange>): Subrange{
    return currentPaintState.value
}

private fun setCurrentPaint(currentPaintState: MutableState<Subrange>, sub: Subrange){
    currentPaintState.value = sub
}

internal fun getCurrent(currentState: MutableState<HandRange>): HandRange{
    return currentState.value
}

private fun setCurrent(currentState: MutableState<HandRange>, range: HandRange){
    currentState.value = range
}

internal fun getCurrentBrush(currentBrushState: MutableState<Int>): Int{
    return currentBrushState.value
}

private fun setCurrentBrush(currentBrushState: MutableState<Int>, i: Int){
    currentBrushState.value = i
}

private fun getGridFocused(gridFocusedState: MutableState<Boolean>): Boolean{
    return gridFocusedState.value
}

private fun setGridFocused(gridFocusedState: MutableState<Boolean>, z: Boolean){
    gridFocusedState.value = z
}

internal fun getCursorRow(cursorRowState: MutableIntState): Int{
    return cursorRowState.intValue
}

internal fun setCursorRow(cursorRowState: MutableIntState, i: Int){
    cursorRowState.intValue = i
}

internal fun getCursorCol(cursorColState: MutableIntState): Int{
    return cursorColState.intValue
}

internal fun setCursorCol(cursorColState: MutableIntState, i: Int){
    cursorColState.intValue = i
}

private fun getWeight(weightState: MutableFloatState): Float{
    return weightState.floatValue
}

private fun setWeight(weightState: MutableFloatState, f: Float){
    weightState.floatValue = f
}

private fun onRangeChangedIgnored(unusedNotation: String, unusedRange: HandRange) {
}

private fun onNotationInput(it: String) {
}

private fun onHandRankingPicked(it: HandRanking) {
}

private fun onListPicked(it: List<*>) {
}

private fun onRangeTagsChangedIgnored(unusedRange: HandRange, unusedTags: RangeTags) {
}

/**
 * Range, text, error and percent are updated before the tags, so the tags are stored last for a
 * selection that is already applied.
 */
private fun onGridSelection(rangeState: MutableState<HandRange>, textState: MutableState<String>, parseErrorState: MutableState<String?>, percentState: MutableFloatState, tagsState: MutableState<RangeTags>, r: HandRange, t: RangeTags) {
    setFromGrid(rangeState, textState, parseErrorState, percentState, r)
    setTags(tagsState, t)
}

/**
 * This only records which hand class the combo editor is open for. Null in that state means the
 * editor is closed.
 */
private fun applyComboHand(hc: HandClass, comboEditorState: MutableState<HandClass?>) {
    setComboEditor(comboEditorState, hc)
}

/** Opens the suit-combo editor for [hc] only when the Pro gate allows it. */
private fun openComboEditor(gate: ProGate, comboEditorState: MutableState<HandClass?>, hc: HandClass) {
    gate.run(ProFeature.SUIT_COMBOS) { applyComboHand(hc, comboEditorState) }
}

private fun onHoverReadout(hoverReadoutState: MutableState<String?>, it: String?) {
    setHoverReadout(hoverReadoutState, it)
}

private fun onClearSemantics(semantics: SemanticsPropertyReceiver) {
}

/**
 * Only the value 1 turns bottom mode on. Every other value, including 0 and any out-of-range
 * index, turns it off.
 */
private fun onBottomModeToggled(bottomModeState: MutableState<Boolean>, it: Int) {
    setBottomMode(bottomModeState, it == 1)
}
