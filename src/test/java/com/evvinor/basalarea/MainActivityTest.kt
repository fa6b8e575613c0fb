/*
 * Drives MainActivity under Robolectric through its menus, count buttons, dialogs, document
 * pickers and touch gestures, then checks the count text, the mark views, the CSV files and the
 * saved picture. Each test builds a fresh activity in the field initialisers, and helpers run the
 * main looper after menu clicks and dialog buttons so posted work is done before assertions.
 * PhotoProvider lets the file picker hand back a content URI whose path is a real file in the
 * cache folder, so the activity can read both its bytes and a display name. A picker is answered
 * by feeding a result back for the intent the activity started.
 */
package com.evvinor.basalarea

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.provider.OpenableColumns
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.sqrt

/** Serves the test's photos as a document provider does: the file and its display name. */
class PhotoProvider : ContentProvider() {
    /**
     * Returning true tells the host the provider started, so Robolectric can register it.
     */
    override fun onCreate() = true
    override fun openFile(uri: Uri, mode: String) =
        ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)
    /**
     * Only the display-name column is served, in one row with the file's name, which is what the
     * activity shows in textFileName.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(File(uri.path!!).name)) }
    /**
     * Every URI reports PNG, matching the photos openPhoto writes.
     */
    override fun getType(uri: Uri) = "image/png"
    /**
     * Writes are refused: insert gives no URI, and delete and update report zero rows.
     */
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

/**
 * Native graphics gives bitmaps real pixels, which the saved-picture test reads back colour by
 * colour.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /**
     * setup() takes the activity through create, start and resume, so its views are laid out
     * before any test step.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Holds test photos and picker destinations; mkdirs so the first write succeeds.
     */
    private val tmp = File(activity.cacheDir, "test").apply { mkdirs() }
    /**
     * The folder the activity keeps its CSV files in; it is not created here, so tests that seed
     * it call mkdirs first.
     */
    private val csvDir = File(activity.getExternalFilesDir(null), "csv")

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    /**
     * Expected count text, with basal area as K times count: count(4.0, 1.5) ends in Basal Area =
     * 6.0.
     */
    private fun count(k: Double, n: Double) = "K factor = $k\nCount Number = $n\nBasal Area = ${k * n}"
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun click(id: Int) = activity.findViewById<View>(id).performClick()
    /**
     * Idling after the click lets any dialog or picker the menu item opens be in place before the
     * next step.
     */
    private fun menu(id: Int) = shadowOf(activity).clickMenuItem(id).also { idle() }
    /**
     * Takes the next started-for-result intent off the host's stack, or null if there is none.
     */
    private fun started() = shadowOf(activity).nextStartedActivityForResult

    /** Answers the picker that the menu item started with a document. */
    private fun pick(menuId: Int, uri: Uri?, result: Int = Activity.RESULT_OK): Intent {
        menu(menuId)
        val request = started()
        // A null uri gives a result with no data, as the cancelled-picker test sends.
        shadowOf(activity).receiveResult(request.intent, result, Intent().setData(uri))
        idle()
        return request.intent
    }

    private fun openPhoto(name: String = "tree.png"): Intent {
        Robolectric.setupContentProvider(PhotoProvider::class.java, "photos")
        val file = File(tmp, name)
        // A 1000 by 500 white photo, so once fitted its shown height is half its shown width.
        val photo = Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        file.outputStream().use { photo.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Prefixing the authority to the absolute path gives the form PhotoProvider reads back.
        return pick(R.id.action_file, Uri.parse("content://photos${file.path}"))
    }

    private fun touch(action: Int, vararg xs: Float) {
        // One pointer per x value, with ids 0, 1 and so on, all at y = 100.
        val props = Array(xs.size) { MotionEvent.PointerProperties().apply { id = it } }
        val coords = Array(xs.size) { MotionEvent.PointerCoords().apply { x = xs[it]; y = 100f } }
        val t = SystemClock.uptimeMillis()
        // Sent through the activity, so its own touch handling gets the event as a real finger
        // would give it.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, action, xs.size, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    private fun drag(dx: Float) {
        touch(MotionEvent.ACTION_DOWN, 160f)
        touch(MotionEvent.ACTION_MOVE, 160f + dx)
        touch(MotionEvent.ACTION_UP, 160f + dx)
    }

    /** Two fingers spread from one distance to another around a fixed point, so nothing pans. */
    private fun pinch(from: Float, to: Float) {
        // Marks the action as belonging to pointer index 1, the second finger.
        val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        touch(MotionEvent.ACTION_DOWN, 160 - from / 2)
        // The fingers stay symmetric about x = 160, so their midpoint never moves and only the
        // span changes.
        for ((action, span) in listOf(MotionEvent.ACTION_POINTER_DOWN or second to from,
                MotionEvent.ACTION_MOVE to from * 1.2f, MotionEvent.ACTION_MOVE to to,
                MotionEvent.ACTION_POINTER_UP or second to to)) {
            touch(action, 160 - span / 2, 160 + span / 2)
        }
        touch(MotionEvent.ACTION_UP, 160 - to / 2)
    }

    /**
     * Types into the latest dialog's EditText when input is given, presses the button (positive by
     * default) and idles.
     */
    private fun dialog(input: String? = null, button: Int = AlertDialog.BUTTON_POSITIVE) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        input?.let { (shadowOf(dialog).view as EditText).setText(it) }
        dialog.getButton(button).performClick()
        idle()
    }

    /**
     * pm holds the marks the count buttons add, in order, so the last entry is the newest.
     */
    private fun lastMark(): ImageView = activity.pm.last()
    /**
     * Drawables from one resource share a constant state, so comparing it tells which background a
     * mark got.
     */
    private fun background(id: Int) = activity.getDrawable(id)!!.constantState

    @Test
    fun startShowsCountDataFileAndAsksForStorage() {
        assertEquals("K factor = 4.0\nCount Number = 0.0\nBasal Area = 0.0", text(R.id.Count_No))
        // The default data file name is today's date as yyyyMMdd plus _data.csv.
        assertEquals(SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date()) + "_data.csv",
            text(R.id.textFolderName))
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions
            .contains("android.permission.WRITE_EXTERNAL_STORAGE"))
        assertTrue(activity.supportActionBar!!.isShowing)
    }

    @Test
    fun refusedPermissionClosesWithToastGrantedStays() {
        shadowOf(activity.application).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE")
        activity.onRequestPermissionsResult(10, arrayOf("android.permission.WRITE_EXTERNAL_STORAGE"),
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertFalse(activity.isFinishing)
        shadowOf(activity.application).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE")
        activity.onRequestPermissionsResult(10, arrayOf("android.permission.WRITE_EXTERNAL_STORAGE"),
            intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(activity.isFinishing)
        assertEquals("Permissions not granted by the user.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun openPhotoResetsMarksAndShowsItsName() {
        // A first photo with a mark on it, so the second open must reset both.
        openPhoto("first.png")
        click(R.id.Full_Count)
        val picker = openPhoto()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        assertEquals("image/*", picker.type)
        assertEquals(count(4.0, 0.0), text(R.id.Count_No))
        // The earlier mark stays in pm but is hidden with alpha 0.
        assertEquals(0f, activity.pm[0].alpha)
        assertEquals("tree.png", text(R.id.textFileName))
        val image = activity.findViewById<ImageView>(R.id.image_view)
        assertEquals(1000, image.drawable.intrinsicWidth)
        // fitted to the view's width, and the mark diameter follows it
        assertEquals(image.width.toFloat(), activity.mImageWidth)
        assertEquals(image.width / 2f, activity.mImageHeight)
        // Mark diameter is width × atan(√K / 100 / π); with K = 4 and a 320 px view, 320 ×
        // atan(0.00637) ≈ 2.04, giving 2 px.
        assertEquals((image.width * atan(sqrt(4.0) / 100 / PI)).toInt(),
            activity.findViewById<ImageView>(R.id.image_view1).minimumWidth)
    }

    @Test
    fun cancelledPickersChangeNothing() {
        click(R.id.Full_Count)
        pick(R.id.action_file, null, Activity.RESULT_CANCELED)
        assertEquals(count(4.0, 1.0), text(R.id.Count_No))
        // A cancelled file picker leaves the file name empty.
        assertEquals("", text(R.id.textFileName))
        // a cancelled save picker writes nothing, and the one below it still gets its own file
        csvDir.mkdirs()
        File(csvDir, "a.csv").writeText("a")
        File(csvDir, "b.csv").writeText("b")
        // One create-document picker is started per CSV file.
        menu(R.id.action_csv_retrieve)
        val last = started()            // the host hands back the last started first
        val earlier = started()
        val out = File(tmp, "out.csv")
        // A cancelled save writes nothing even when the result carries a URI.
        shadowOf(activity).receiveResult(last.intent, Activity.RESULT_CANCELED, Intent().setData(Uri.fromFile(out)))
        assertFalse(out.exists())
        shadowOf(activity).receiveResult(earlier.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(out)))
        // The title of each picker names the CSV it copies, so the output must match that file's
        // text.
        assertEquals(File(csvDir, earlier.intent.getStringExtra(Intent.EXTRA_TITLE)!!).readText(), out.readText())
    }

    @Test
    fun dragPansPhotoAndMarksWithinItsEdgesAndPinchZoomsBetween1And30() {
        openPhoto()
        click(R.id.Full_Count)
        val image = activity.findViewById<ImageView>(R.id.image_view)
        // The photo and the mark move by the same amount.
        drag(-60f)
        assertEquals(-60f, image.translationX)
        assertEquals(-60f, lastMark().translationX)
        drag(-1000f)
        // A far drag stops at half the view's width.
        assertEquals(-image.width / 2f, image.translationX)
        pinch(200f, 20000f)
        // Spreading the fingers 100-fold stops the zoom at 30.
        assertEquals(30f, image.scaleX)
        // The pan limit grows with zoom: half the width times 30.
        assertEquals(-image.width / 2f * 30, image.translationX)
        // Marks scale with the zoom: bd times 30.
        assertEquals((activity.bd * 30).toInt(), lastMark().minimumWidth)
        pinch(20000f, 200f)
        pinch(20000f, 200f)
        // Two inward pinches bring the zoom down to its floor of 1.
        assertEquals(1f, image.scaleX)
    }

    @Test
    fun fullAndHalfCountsAddMarks() {
        // A full count adds 1 and a red-background mark.
        click(R.id.Full_Count)
        assertEquals(count(4.0, 1.0), text(R.id.Count_No))
        assertEquals(background(R.drawable.button_bg_round), lastMark().background.constantState)
        // The mark sits two levels below content_Layout.
        assertEquals(R.id.content_Layout, (lastMark().parent.parent as View).id)
        // A half count adds 0.5 and a blue-background mark.
        click(R.id.Half_Count)
        assertEquals(count(4.0, 1.5), text(R.id.Count_No))
        assertEquals(background(R.drawable.button_bg_round_blue), lastMark().background.constantState)
    }

    @Test
    fun tappingAMarkTakesItBackOnce() {
        click(R.id.Full_Count)
        click(R.id.Half_Count)
        val full = activity.pm[0]
        val half = activity.pm[1]
        // Tapping a mark takes its own value back and removes it from the layout.
        half.performClick()
        assertEquals(count(4.0, 1.0), text(R.id.Count_No))
        assertNull(half.parent)
        full.performClick()
        assertEquals(count(4.0, 0.0), text(R.id.Count_No))
        assertNull(full.parent)
        // A second tap on a removed mark changes nothing.
        full.performClick()
        assertEquals(count(4.0, 0.0), text(R.id.Count_No))
        assertNull(full.parent)
    }

    @Test
    fun kFactorTakesWholeNumbersOnly() {
        openPhoto()
        click(R.id.Full_Count)
        menu(R.id.action_k_factor)
        // An empty entry leaves K at 4.
        dialog("")
        assertEquals(count(4.0, 1.0), text(R.id.Count_No))
        menu(R.id.action_k_factor)
        dialog("100")
        assertEquals(count(100.0, 1.0), text(R.id.Count_No))
        click(R.id.Full_Count)
        // With K = 100, 320 × atan(10 / 100 / π) = 320 × 0.0318 ≈ 10.2, so marks become 10 px.
        assertEquals(10, lastMark().minimumWidth)
        assertEquals(10, activity.findViewById<ImageView>(R.id.image_view1).minimumWidth)
    }

    @Test
    fun dataFileNameAndRecordWriteHeaderOnceAndOneRowPerPress() {
        menu(R.id.action_save_data)
        dialog("plot.csv")
        assertEquals("plot.csv", text(R.id.textFolderName))
        click(R.id.Full_Count)
        click(R.id.btnRecord)
        click(R.id.Half_Count)
        click(R.id.btnRecord)
        // The header is written once, then one row per press, each ending in a comma and CRLF; 4.0
        // × 1.5 gives 6.0.
        assertEquals("File Name,K factor,Count number,Basal area\r\n" +
            "plot.csv,4.0,1.0,4.0,\r\nplot.csv,4.0,1.5,6.0,\r\n", File(csvDir, "plot.csv").readText())
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Data is saved"))
    }

    @Test
    fun savedPictureHasACircleForEachMarkStillShown() {
        menu(R.id.action_save_picture)  // before any photo there is nothing to save
        assertNotEquals(Intent.ACTION_CREATE_DOCUMENT, started()?.intent?.action)
        openPhoto()
        click(R.id.Full_Count)          // photo centre (500, 250)
        drag(-80f)
        click(R.id.Half_Count)          // 80 of 320 px right: (750, 250)
        drag(-40f)
        click(R.id.Full_Count)          // 120 px right: (875, 250), removed
        // Removing the third mark leaves its spot white in the saved picture.
        lastMark().performClick()
        val out = File(tmp, "result.jpg")
        val picker = pick(R.id.action_save_picture, Uri.fromFile(out))
        // The suggested title is BA_result_ plus the photo's name plus .jpg.
        assertEquals("BA_result_tree.png.jpg", picker.getStringExtra(Intent.EXTRA_TITLE))
        val saved = BitmapFactory.decodeFile(out.path)
        // The picture is saved at the photo's own width, not the view's.
        assertEquals(1000, saved.width)
        assertEquals(Color.RED, nearest(saved.getPixel(500, 250)))
        assertEquals(Color.BLUE, nearest(saved.getPixel(750, 250)))
        assertEquals(Color.WHITE, nearest(saved.getPixel(875, 250)))
    }

    /**
     * Picks the reference colour with the smallest summed RGB difference, so small colour shifts
     * in the saved file still match.
     */
    private fun nearest(c: Int) = listOf(Color.RED, Color.BLUE, Color.WHITE).minBy {
        Math.abs(Color.red(it) - Color.red(c)) + Math.abs(Color.green(it) - Color.green(c)) +
            Math.abs(Color.blue(it) - Color.blue(c))
    }

    @Test
    fun retrieveWritesEachCsvToItsOwnDocument() {
        csvDir.mkdirs()
        File(csvDir, "a.csv").writeText("a text")
        File(csvDir, "b.csv").writeText("b text")
        menu(R.id.action_csv_retrieve)
        for (request in listOf(started(), started())) {   // last started first, as the pickers stack
            // Each picker's title is its CSV name, so each copy lands in tmp under that name.
            val title = request.intent.getStringExtra(Intent.EXTRA_TITLE)!!
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                Intent().setData(Uri.fromFile(File(tmp, title))))
        }
        assertEquals("a text", File(tmp, "a.csv").readText())
        assertEquals("b text", File(tmp, "b.csv").readText())
    }

    @Test
    fun clearDeletesCsvFilesOnOkOnly() {
        csvDir.mkdirs()
        File(csvDir, "a.csv").writeText("a")
        menu(R.id.action_csv_clear)
        // The negative button keeps the files.
        dialog(button = AlertDialog.BUTTON_NEGATIVE)
        assertTrue(File(csvDir, "a.csv").exists())
        menu(R.id.action_csv_clear)
        dialog()
        // The positive button removes the whole folder, not just its files.
        assertFalse(csvDir.exists())
    }

    @Test
    fun aboutShowsHelp() {
        menu(R.id.action_about)
        // The about dialog's message is the help_instruction string.
        assertEquals(activity.getString(R.string.help_instruction),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
    }
}
