/*
 * Shows a photo that can be zoomed and panned under a fixed centre mark, and counts marks placed
 * at the image point under that mark: a full count adds 1, a half count adds 0.5, and the basal
 * area shown is the count times the K factor. Pinch and drag events reach ScaleListener and
 * PanListener through onTouchEvent, and both end in adjustTranslation, which clamps the shift and
 * moves the marks with the image. Marks live in four parallel lists indexed together, so a mark's
 * list index is also its view tag. Picking an image resets the count and, after layout, fixes the
 * fitted size that zoom, mark positions and mark size are measured against. The menu and the
 * record button write the count to CSV files in the app's external files folder, copy those files
 * out through save pickers, and save the picture with the marks drawn on it.
 */
package com.evvinor.basalarea

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.text.InputType
import android.view.GestureDetector
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.core.view.GestureDetectorCompat
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class MainActivity : AppCompatActivity() {
    private lateinit var mImageView: ImageView
    private lateinit var mPanGestureDetector: GestureDetectorCompat
    private lateinit var mScaleGestureDetector: ScaleGestureDetector
    /**
     * Fixed view whose minimum size follows bd times the zoom, the same size given to each count
     * mark.
     */
    private lateinit var center_mark: ImageView

    private var newbmp:Bitmap? = null
    /**
     * The file that the COPY_CSV result now being handled copies out; onActivityResult sets it
     * before the result code is checked.
     */
    private lateinit var CSVFileName: File
    private val CSVFileNames = ArrayList<File>()  // files whose save pickers have not returned yet

    companion object {
        private const val TAG = "BasalArea"
        private const val RESULT_PICK_IMAGEFILE = 1000
        private const val SAVE_JPG = 1
        private const val COPY_CSV = 2
        private const val REQUEST_CODE_PERMISSIONS = 10
        private val REQUIRED_PERMISSIONS = arrayOf("android.permission.WRITE_EXTERNAL_STORAGE")
    }

    /**
     * Name of the CSV that the record button appends to, and also the value written in the first
     * column of each row.
     */
    private lateinit var datafilename:String
    /**
     * Display name of the last picked image; it stays uninitialised until a pick returns a name,
     * and savePhoto checks that.
     */
    private lateinit var imagefilename:String
    /**
     * Size of the image fitted into the view at zoom 1, set once the view is laid out after a
     * pick.
     */
    private var mDefaultImageWidth = 0f
    private var mDefaultImageHeight = 0f
    /**
     * View size from the same layout pass; adjustTranslation uses it with the displayed image
     * size.
     */
    private var mViewPortWidth = 0f
    private var mViewPortHeight = 0f
    /**
     * Current shift of the image view, kept within adjustTranslation's limits and reused to place
     * every mark.
     */
    var mTranslationX = 0f
    var mTranslationY = 0f
    /**
     * Displayed image size: the fitted size times mScaleFactor.
     */
    var mImageWidth = 0f
    var mImageHeight = 0f
    /**
     * Zoom, held between 1 and 30 by onScale.
     */
    var mScaleFactor = 1f
    /**
     * Multiplied by cn to give the basal area; the dialog sets it to whole numbers only.
     */
    var Kf=4.0 //K factor
    /**
     * Moves in steps of 0.5, up with the buttons and down when a mark is tapped away.
     */
    var cn=0.0  // count number
    /**
     * Equals pm.size-1 once a mark exists, but starts at 0, so loops over 0..tn are guarded by
     * pm.size>0.
     */
    var tn=0    // index of the last count mark
    /**
     * 1 px until an image is laid out; after that it is derived from the fitted width and Kf.
     */
    var bd=1.0  // diameter of count mark in px unit
    /**
     * pm, pmX, pmY and pmf are parallel lists that only grow; removing a mark sets its pmf to 0
     * and keeps its slot, so indices stored in tags stay valid.
     */
    val pm=ArrayList<ImageView>()
    /**
     * Offset of each mark from the image centre as a fraction of the displayed width (pmY uses the
     * height); it does not change with zoom or pan.
     */
    val pmX=ArrayList<Float>()
    val pmY=ArrayList<Float>()
    val pmf=ArrayList<Int>()  // mark type: 1 half, 2 full, 0 removed

    /**
     * Handles both count buttons. Each press raises cn, refreshes the text and adds a mark at the
     * current centre.
     */
    val listener =object: View.OnClickListener {
        override fun onClick(v: View?) {
            when (v!!.id) {
                R.id.Full_Count -> {
                    cn = cn+1
                    // A var because the mark's remove listener below captures it and reassigns it.
                    var ba = cn*Kf

                    val countNo = findViewById<TextView>(R.id.Count_No)
                    countNo.text = "K factor = ${Kf}\nCount Number = ${cn}\nBasal Area = ${ba}"

                    // The mark is stored as the negated translation divided by the displayed image
                    // size. That is the offset from the image centre to the point now under the
                    // screen centre, as a fraction of the image. Example: translation -200 on a
                    // 1000 px wide image gives pmX 0.2. Before an image is laid out its size is 0,
                    // and the mark goes to the centre.
                    val x = if (mImageWidth > 0) mTranslationX/mImageWidth else 0f
                    val y = if (mImageHeight > 0) mTranslationY/mImageHeight else 0f
                    // Each mark is a new ImageView, appended to pm in step with the other three
                    // lists.
                    pm.add(ImageView(this@MainActivity))
                    pmX.add(-x)
                    pmY.add(-y)
                    pmf.add(2)
                    tn=pm.size-1

                    pm.get(tn).background =
                        getDrawable(R.drawable.button_bg_round)
                    // Each mark gets its own full-size, centred LinearLayout in content_Layout, so
                    // a translation of 0 puts the mark at that layout's centre.
                    val layout = LinearLayout(this@MainActivity)
                    val layoutParam = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    findViewById<ConstraintLayout>(R.id.content_Layout).addView(layout, layoutParam)
                    layout.gravity = Gravity.CENTER
                    layout.addView(pm.get(tn))
                    // Same zoom-scaled size as the centre mark.
                    pm.get(tn).minimumWidth=(bd*mScaleFactor).toInt()
                    pm.get(tn).minimumHeight=(bd*mScaleFactor).toInt()
                    // At creation this is 0: with translation -200 and width 1000, pmX is 0.2 and
                    // -200 + 0.2*1000 = 0. The mark therefore starts at the centre and then moves
                    // with the image.
                    pm.get(tn).translationX = mTranslationX+pmX.get(tn)*mImageWidth
                    pm.get(tn).translationY = mTranslationY+pmY.get(tn)*mImageHeight
                    // The index is kept as a string tag so the shared click listener can find the
                    // mark's slot.
                    pm.get(tn).tag=tn.toString()

                    pm.get(tn).setOnClickListener(object:View.OnClickListener{
                        override fun onClick(v: View?) {
                            // The tag maps the tapped view back to its slot in pm, pmX, pmY and
                            // pmf.
                            val i=v!!.tag.toString().toInt()
                            // The view is removed before its type is checked, so a mark already at
                            // 0 (hidden by a new image) disappears without changing the count.
                            layout.removeView(pm.get(i))
                            // Setting pmf to 0 drops the mark from later saves, and a second
                            // removal then finds no count to subtract.
                            if (pmf.get(i)==1) {
                                cn = cn-0.5
                                ba = cn*Kf
                                pmf.set(i,0)
                                countNo.text = "K factor = ${Kf}\nCount Number = ${cn}\nBasal Area = ${ba}"
                                (getSystemService(VIBRATOR_SERVICE) as Vibrator).vibrate(
                                    VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE))
                            }
                            else if (pmf.get(i)==2) {
                                cn = cn-1
                                ba = cn*Kf
                                pmf.set(i,0)
                                countNo.text = "K factor = ${Kf}\nCount Number = ${cn}\nBasal Area = ${ba}"
                                (getSystemService(VIBRATOR_SERVICE) as Vibrator).vibrate(
                                    VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE))
                            }
                        }
                    })
                    (getSystemService(VIBRATOR_SERVICE) as Vibrator).vibrate(
                        VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE))
                }

                // Same as Full_Count except it adds 0.5, uses the blue background and stores type
                // 1.
                R.id.Half_Count -> {
                    cn = cn+0.5
                    var ba = cn*Kf

                    val countNo = findViewById<TextView>(R.id.Count_No)
                    countNo.text = "K factor = ${Kf}\nCount Number = ${cn}\nBasal Area = ${ba}"

                    val x = if (mImageWidth > 0) mTranslationX/mImageWidth else 0f
                    val y = if (mImageHeight > 0) mTranslationY/mImageHeight else 0f
                    pm.add(ImageView(this@MainActivity))
                    pmX.add(-x)
                    pmY.add(-y)
                    pmf.add(1)
                    tn=pm.size-1

                    pm.get(tn).background =
                        getDrawable(R.drawable.button_bg_round_blue)
                    val layout = LinearLayout(this@MainActivity)
                    val layoutParam = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    findViewById<ConstraintLayout>(R.id.content_Layout).addView(layout, layoutParam)
                    layout.gravity = Gravity.CENTER
                    layout.addView(pm.get(tn))
                    pm.get(tn).minimumWidth=(bd*mScaleFactor).toInt()
                    pm.get(tn).minimumHeight=(bd*mScaleFactor).toInt()
                    pm.get(tn).translationX = mTranslationX+pmX.get(tn)*mImageWidth
                    pm.get(tn).translationY = mTranslationY+pmY.get(tn)*mImageHeight
                    pm.get(tn).tag=tn.toString()

                    pm.get(tn).setOnClickListener(object:View.OnClickListener{
                        override fun onClick(v: View?) {
                            val i=v!!.tag.toString().toInt()
                            layout.removeView(pm.get(i))
                            if (pmf.get(i)==1) {
                                cn = cn-0.5
                                ba = cn*Kf
                                pmf.set(i,0)
                                countNo.text = "K factor = ${Kf}\nCount Number = ${cn}\nBasal Area = ${ba}"
                                (getSystemService(VIBRATOR_SERVICE) as Vibrator).vibrate(
                                    VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE))
                            }
                            else if (pmf.get(i)==2) {
                                cn = cn-1
                                ba = cn*Kf
                                pmf.set(i,0)
                                countNo.text = "K factor = ${Kf}\nCount Number = ${cn}\nBasal Area = ${ba}"
                                (getSystemService(VIBRATOR_SERVICE) as Vibrator).vibrate(
                                    VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE))
                            }
                        }
                    })
                    (getSystemService(VIBRATOR_SERVICE) as Vibrator).vibrate(
                        VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE))
                }
            }
        }
    }


    /**
     * Zooms about the screen centre and resizes the image, the centre mark and every count mark.
     */
    private inner class ScaleListener: ScaleGestureDetector.SimpleOnScaleGestureListener() {

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // The previous zoom is kept so the translation can be scaled by the step actually
            // taken after clamping.
            val lastScaleFactor = mScaleFactor
            mScaleFactor *= mScaleGestureDetector.scaleFactor
            // Example: zoom 2 with a detector factor of 1.5 gives 3. At 30 a further spread stays
            // at 30, so the ratio below is 1 and the translation is unchanged.
            mScaleFactor = max(1f, min(mScaleFactor, 30f))//scale between 1 to 30
            mImageView.scaleX = mScaleFactor
            mImageView.scaleY = mScaleFactor
            mImageWidth = mDefaultImageWidth * mScaleFactor
            mImageHeight = mDefaultImageHeight * mScaleFactor
            // Scaling the translation by the step the clamped scale took keeps the image point
            // under the screen centre in place while zooming.
            mTranslationX*=mScaleFactor/lastScaleFactor
            mTranslationY*=mScaleFactor/lastScaleFactor
            // Re-clamps the scaled translation against the new image size and repositions the
            // marks.
            adjustTranslation(mTranslationX,mTranslationY)
            center_mark.setMinimumWidth((bd*mScaleFactor).toInt())
            center_mark.setMinimumHeight((bd*mScaleFactor).toInt())
            // Without this guard, tn of 0 with an empty pm would index a mark that doesn't exist.
            if (pm.size>0) {
                for (i in 0..tn) {
                    pm.get(i).setMinimumWidth((bd*mScaleFactor).toInt())
                    pm.get(i).setMinimumHeight((bd*mScaleFactor).toInt())
                }
            }

            return true
        }
    }

    /**
     * Drags the image; the shift is clamped and applied by adjustTranslation.
     */
    private inner class PanListener: GestureDetector.SimpleOnGestureListener() {

        override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            // distanceX and distanceY are the previous position minus the current one, so
            // subtracting them moves the image with the finger.
            adjustTranslation(mTranslationX - distanceX, mTranslationY - distanceY)
            return true
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        mImageView = findViewById<ImageView>(R.id.image_view)
        center_mark = findViewById<ImageView>(R.id.image_view1)
        // bd is still 1.0 here, so the centre mark starts at 1 px until an image is laid out.
        center_mark.setMinimumWidth(bd.toInt())
        center_mark.setMinimumHeight(bd.toInt())
        // Both detectors are fed from onTouchEvent.
        mScaleGestureDetector = ScaleGestureDetector(this, ScaleListener())
        mPanGestureDetector = GestureDetectorCompat(this, PanListener())

        findViewById<Button>(R.id.Half_Count).setOnClickListener(listener)
        findViewById<Button>(R.id.Full_Count).setOnClickListener(listener)

        var ba = cn*Kf
        val countNo = findViewById<TextView>(R.id.Count_No)
        countNo.text = "K factor = ${Kf}\nCount Number = ${cn}\nBasal Area = ${ba}"

        // The default name is the day's date as yyyyMMdd plus _data.csv, so records from one day
        // share a file until it is renamed.
        datafilename = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date()) + "_data.csv"
        val folderName = findViewById<TextView>(R.id.textFolderName)
        folderName.text = datafilename

        // Request storage permission
        if (!allPermissionsGranted()) {
            // The answer arrives in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, REQUEST_CODE_PERMISSIONS)
        }


        // Appends the current K factor, count and basal area as one row of datafilename.
        findViewById<Button>(R.id.btnRecord)?.setOnClickListener {
            // The app's own external files folder; the toast below names this path for the user.
            val extdir = getExternalFilesDir(null)
            val dir = File(extdir, "csv")
            if (!dir.exists()) {
                dir.mkdirs()
            }
            val file = File(dir, datafilename)
            // The header is written only when the file is new. Later records are appended below
            // it. A file that can't be written is left, and no toast says it is saved.
            try {
                if (!file.exists()) {
                    FileWriter(file, true).use { writer ->
                        writer.write("File Name,K factor,Count number,Basal area\r\n")
                    }
                }
                if (countNo != null) {
                    // Recomputed so the row uses the current Kf, which the dialog may have changed
                    // since the last count.
                    ba = cn*Kf
                    FileWriter(file, true).use { writer ->
                        writer.write("${datafilename},${Kf},${cn},${ba},\r\n")
                    }
                    Toast.makeText(this, "Data is saved in Android>Data>com.evvinor.basalarea>" +
                            "csv folder", Toast.LENGTH_LONG).show()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }


    /**
     * True only when every permission in REQUIRED_PERMISSIONS is granted; with this single entry,
     * that is the storage write permission.
     */
    private fun allPermissionsGranted() = REQUIRED_PERMISSIONS.all {
        ContextCompat.checkSelfPermission(
            baseContext, it
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Re-checks with allPermissionsGranted rather than reading grantResults; a refusal shows a
     * toast and closes the activity.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            if (allPermissionsGranted()) {
            } else {
                Toast.makeText(
                    this, "Permissions not granted by the user.", Toast.LENGTH_SHORT
                ).show()
                finish()
            }
        }
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            R.id.action_file -> {
                // The picked image comes back in onActivityResult under RESULT_PICK_IMAGEFILE.
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                intent.type = "image/*"
                startActivityForResult(intent, RESULT_PICK_IMAGEFILE)
                true
            }
            R.id.action_save_picture -> {
                // Uri.EMPTY is passed as the picker's starting location.
                val uri = Uri.EMPTY
                savePhoto(uri)
                true
            }
            R.id.action_save_data -> {
                // The field starts with the current name so it can be edited.
                val editText = EditText(this).apply {
                    setText(datafilename)
                }
                // OK replaces datafilename and its label, so later records go to the new file;
                // files already written are left as they are.
                AlertDialog.Builder(this)
                    .setTitle("Set data file name")
                    .setMessage("Edit file name")
                    .setView(editText)
                    .setPositiveButton("OK") { dialogInterface, i ->
                        datafilename = editText.text.toString()
                        val folderName = findViewById<TextView>(R.id.textFolderName)
                        folderName.text = datafilename
                    }
                    .setNegativeButton("No") { dialogInterface, i ->
                    }
                    .show()
                true
            }

            R.id.action_csv_retrieve ->{
                // Opens one save picker for each stored CSV file.
                val uri = Uri.EMPTY
                copyCSV(uri)
                true
            }
            R.id.action_csv_clear -> {
                // After confirmation, deleteCSV removes every stored CSV file and their folder.
                AlertDialog.Builder(this)
                    .setTitle("Delete the CSV files")
                    .setMessage("Are you sure to delete all CSV files?")
                    .setPositiveButton("OK") { dialogInterface, i ->
                        deleteCSV()
                    }
                    .setNegativeButton("No") { dialogInterface, i ->
                    }
                    .show()
                true
            }
            R.id.action_k_factor ->{
                // Numeric input without decimals, matching the toInt parse below.
                val editText = EditText(this).apply {
                    inputType = InputType.TYPE_CLASS_NUMBER
                }

                AlertDialog.Builder(this)
                    .setTitle("Current K facotr = ${Kf}")
                    .setMessage("Input new K factor")
                    .setView(editText)
                    .setPositiveButton("OK") { dialogInterface, i ->
                        try {
                            // Empty or unparsable text throws inside the try, so Kf and everything
                            // after it stay unchanged.
                            Kf = editText.text.toString().toInt().toDouble()
                            // Example: Kf 4 gives sqrt 2, 2/100/PI ≈ 0.00637, atan ≈ 0.00637, so a
                            // 1000 px fitted width gives bd ≈ 6.4 px. Before any image, the fitted
                            // width is 0 and bd becomes 0.
                            bd = mDefaultImageWidth * atan(sqrt(Kf)/100/PI)
                            // Only the centre mark is resized here; existing marks keep their size
                            // until the next onScale.
                            center_mark.setMinimumWidth((bd*mScaleFactor).toInt())
                            center_mark.setMinimumHeight((bd*mScaleFactor).toInt())
                            // cn is kept, and the basal area is recomputed with the new factor.
                            val ba = cn*Kf
                            val countNo = findViewById<TextView>(R.id.Count_No)
                            countNo.text = "K factor = ${Kf}\nCount Number = ${cn}\nBasal Area = ${ba}"
                            Toast.makeText(this, "K Factor: ${Kf}", Toast.LENGTH_LONG).show()

                        } catch (e: Exception) {
                        }
                    }
                    .setNegativeButton("No") { dialogInterface, i ->
                    }
                    .show()
                true
            }

            R.id.action_about -> {
                AlertDialog.Builder(this)
                    .setTitle("About this app")
                    .setMessage(getString(R.string.help_instruction))
                    .setPositiveButton("OK", null)
                    .show()
                true
            }
            else ->  super.onOptionsItemSelected(item)
        }
    }


    /**
     * The image file name comes from the last picked image, so nothing is saved before an image is
     * picked. The JPEG itself is written in onActivityResult under SAVE_JPG.
     */
    private fun savePhoto(pickerInitialUri: Uri) {
        if (!::imagefilename.isInitialized) return
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "image/jpg"
        intent.putExtra(Intent.EXTRA_TITLE, "BA_result_${imagefilename}.jpg")
        // With Uri.EMPTY from the menu, no folder is preselected in the picker.
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, pickerInitialUri)
        startActivityForResult(intent, SAVE_JPG)

    }

    /**
     * Starts one ACTION_CREATE_DOCUMENT picker for each file name in the csv folder, titled with
     * that name; an empty or newly made folder starts none.
     */
    private fun copyCSV(pickerInitialUri: Uri) {
        val extdir = getExternalFilesDir(null)
        val dir = File(extdir, "csv")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        // list() gives bare names, so each one is joined back to dir below.
        val arrlist = dir.list()
        for (filename in arrlist) {
            // The pickers stack, so their results come back last-started-first: each COPY_CSV
            // result takes the last file of CSVFileNames into CSVFileName.
            CSVFileNames.add(File(dir, filename))
            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.type = "text/csv"
            intent.putExtra(Intent.EXTRA_TITLE, filename)
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, pickerInitialUri)
            startActivityForResult(intent, COPY_CSV)
        }
    }

    /**
     * Deletes each file in the csv folder and then the folder itself; the record button recreates
     * the folder on its next use.
     */
    private fun deleteCSV() {
        val extdir = getExternalFilesDir(null)
        val dir = File(extdir, "csv")
        if (dir.exists()) {
            val arrlist = dir.list()
            for (filename in arrlist) {
                val csvfile = File(dir, filename)
                csvfile.delete()
            }
            dir.delete()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        super.onActivityResult(requestCode, resultCode, resultData)
        // Looked up here because both the image-pick reset and the count text use it.
        val countNo = findViewById<TextView>(R.id.Count_No)
        // A cancelled save picker still takes its file, so the pickers after it get their own.
        if (requestCode == COPY_CSV && CSVFileNames.size > 0) {
            CSVFileName = CSVFileNames.removeAt(CSVFileNames.size - 1)
        }
        // Cancelled or failed pickers stop here, after the COPY_CSV queue has already advanced.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        when (requestCode) {
            RESULT_PICK_IMAGEFILE -> {
                if (resultData != null) {
                    val fileuri = resultData.data
                    try {
                        // reset count mark
                        if (pm.size > 0) {
                            // Old marks are hidden with alpha 0 and set to type 0 rather than
                            // removed, so the lists and tag indices stay valid and saves skip
                            // them.
                            tn=pm.size-1
                            for (i in 0..tn) {
                                pm.get(i).alpha=0f
                                pmf.set(i,0)
                            }
                            // Reset only inside this check; every count adds a mark, so with no
                            // marks cn is already 0.
                            cn = 0.0
                            var ba = cn * Kf
                            countNo.text = "K factor = ${Kf}\nCount Number = ${cn}\nBasal Area = ${ba}"
                        }

                        //read a photograph
                        val bmp = getBitmapFromUri(fileuri)
                        mImageView.setImageBitmap(bmp)

                        val resolver = contentResolver
                        // Queries only the display name column; a null uri skips the query.
                        val cursor = fileuri?.let {
                            resolver.query(
                                it,
                                arrayOf(MediaStore.Images.Media.DISPLAY_NAME),
                                null, null, null
                            )
                        }
                        cursor?.apply {
                            if (moveToFirst()) {
                                val displayNameIndex =
                                    getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
                                // Setting this is what allows savePhoto to run.
                                imagefilename = getString(displayNameIndex)
                                val fileName = findViewById<TextView>(R.id.textFileName)
                                fileName.text = imagefilename
                            }
                        }
                        cursor?.close()


                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
                // The new bitmap's fitted size is known only after layout, so the sizes are
                // computed in a one-time layout listener.
                val vto = mImageView.viewTreeObserver
                if (vto.isAlive) {
                    vto.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener{
                        override fun onGlobalLayout() {
                            // Removed first, so it runs once for this pick.
                            mImageView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                            val imgHeight: Float = mImageView.drawable.intrinsicHeight.toFloat()
                            val imgWidth: Float = mImageView.drawable.intrinsicWidth.toFloat()
                            // Example: a 1000x1500 view (shape 1.5) and a 4000x3000 image (shape
                            // 0.75) fit by width, giving 1000x750. A shape equal to or above the
                            // view's fits by height instead.
                            val imgShape: Float = imgHeight / imgWidth
                            val vwShape: Float = mImageView.height.toFloat() / mImageView.width
                            mImageWidth = if (imgShape < vwShape) mImageView.width.toFloat() else mImageView.height / imgShape
                            mImageHeight = if (imgShape < vwShape) mImageView.width * imgShape else mImageView.height.toFloat()
                            // The fitted size is the unscaled baseline that onScale multiplies by
                            // mScaleFactor. The view keeps its zoom, so the shown size takes it too.
                            mDefaultImageWidth = mImageWidth
                            mDefaultImageHeight = mImageHeight
                            mImageWidth *= mScaleFactor
                            mImageHeight *= mScaleFactor
                            mViewPortWidth = mImageView.width.toFloat()
                            mViewPortHeight = mImageView.height.toFloat()
                            // Same formula as the K factor dialog, now based on the new fitted
                            // width.
                            bd = mDefaultImageWidth * atan(sqrt(Kf)/100/PI)
                            center_mark.setMinimumWidth((bd*mScaleFactor).toInt())
                            center_mark.setMinimumHeight((bd*mScaleFactor).toInt())
                        }
                    })
                }
            }
            SAVE_JPG  -> {
                // The shown image at its own pixel size, not the screen size, so marks are drawn
                // in image pixels.
                val bmp01=mImageView.drawable.toBitmap()
                val width = bmp01.width
                val height = bmp01.height
                // Half of the fraction bd takes of the fitted width, applied to the bitmap width,
                // so the drawn circle has the same proportion to the image as the mark on screen.
                // Example: Kf 4 and width 4000 give a radius ≈ 12.7 px.
                val radius=atan(sqrt(Kf)/100/PI)*width/2
                val paint=Paint()

                val newbmp = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(newbmp)
                canvas.drawBitmap(bmp01, 0f, 0f, paint)

                val paint2=Paint()
                paint2.color=Color.RED
                // Only marks with type 1 or 2 are drawn; type 0 marks have been removed or hidden.
                if (pm.size>0 && tn>=0) {
                    for (i in 0..tn) {
                        if (pmf.get(i)>0) {
                            if (pmf.get(i)<2) {paint2.color=Color.BLUE} else {paint2.color=Color.RED}
                            // Adding 0.5 turns the centre-relative fraction into a fraction from
                            // the left or top edge. Example: pmX 0.2 on a 4000 px width gives x =
                            // 2800.
                            canvas.drawCircle(
                                (width * (pmX.get(i) + 0.5)).toFloat(),
                                (height * (pmY.get(i) + 0.5)).toFloat(),
                                radius.toFloat(),
                                paint2
                            )
                        }
                    }
                }
                // The marked bitmap is shown briefly so it can be read back from the drawable for
                // compressing.
                mImageView.setImageBitmap(newbmp)


                val bmp02=mImageView.drawable.toBitmap()
                if (resultData != null) {
                    val uri = resultData.data
                    if (uri != null) {
                        try {
                            // Written as JPEG at quality 90 to the location the picker returned.
                            contentResolver.openOutputStream(uri)!!
                                .use { outputStream ->
                                    bmp02.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
                                }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                // Puts back the unmarked bitmap, so the screen and later saves do not carry drawn
                // circles.
                mImageView.setImageBitmap(bmp01)
            }
            COPY_CSV  -> {
                if (resultData != null) {
                    // A missing uri ends the handling without copying.
                    val uri = resultData.data ?: return
                    try {
                        // Reads the whole file that was taken off the queue for this result.
                        val text = CSVFileName.bufferedReader().use { it.readText() }
                        // The text is written as UTF-8 bytes, Kotlin's default for toByteArray.
                        contentResolver.openOutputStream(uri).use { outputStream ->
                            outputStream?.write(text.toByteArray())
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Opens the uri read-only, decodes the bitmap, then closes the descriptor; a null uri fails at
     * the !!.
     */
    @Throws(IOException::class)
    private fun getBitmapFromUri(uri: Uri?): Bitmap {
        val parcelFileDescriptor = contentResolver.openFileDescriptor(uri!!, "r")!!
        val fileDescriptor = parcelFileDescriptor.fileDescriptor
        val image = BitmapFactory.decodeFileDescriptor(fileDescriptor)
        parcelFileDescriptor.close()
        return image
    }

    /**
     * Every event goes to both detectors, so pinch and drag work in one gesture; returning true
     * keeps the event stream coming.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        mScaleGestureDetector.onTouchEvent(event)
        mPanGestureDetector.onTouchEvent(event)
        return true
    }

    /**
     * Clamps the requested shift so the screen centre stays within the image, then applies it to
     * the image and to every mark.
     */
    private fun adjustTranslation(translationX: Float, translationY: Float) {

        // This equals abs(mImageWidth/2): a 2000 px displayed width allows shifts between -1000
        // and 1000. Before any layout the width is 0, so panning is held at 0.
        val maxTranslateX = abs((mImageWidth-mViewPortWidth)/2+mViewPortWidth/2)
        val maxTranslateY = abs((mImageHeight-mViewPortHeight)/2+mViewPortHeight/2)

        if (translationX < 0) {
            mTranslationX = max(translationX, -maxTranslateX)
        } else {
            mTranslationX = min(translationX, maxTranslateX)
        }
        if (translationY < 0) {
            mTranslationY = max(translationY, -maxTranslateY)
        } else {
            mTranslationY = min(translationY, maxTranslateY)
        }
        mImageView.translationX = mTranslationX
        mImageView.translationY = mTranslationY
        if (pm.size>0) {
            for (i in 0..tn) {
                // The mark's fixed fraction times the current displayed size, plus the image
                // shift, keeps the mark on the same image point at any zoom or pan.
                pm.get(i).translationX = mTranslationX+pmX.get(i)*mImageWidth
                pm.get(i).translationY = mTranslationY+pmY.get(i)*mImageHeight
            }
        }
    }

}
