/*
 * Main screen: it shows the sent-message list, starts and stops the SMS sending service, and may
 * queue a one-time connection job. onCreate first builds the shared permission list, which
 * hasPermissions depends on. It then wires the list to MainViewModel and the service button to
 * SendSmsService's running state. If permissions, a SIM and validated internet are all present, it
 * saves the SIM info and hands FirstConnect a LoginInfo before enqueuing it under the
 * "MainActivity" tag, which onDestroy later cancels. The hasPermissions, hasInternet and hasSim
 * checks gate most actions and report failures through showSnackbar.
 */
package com.example.smspro.activities

import app.sms.ui.SmsAdapter
import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.telephony.SubscriptionInfo
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.example.smspro.R
import com.example.smspro.service.SendSmsService
import com.example.smspro.utils.FirstConnect
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.snackbar.SnackbarContentLayout
import device.LoginInfo
import device.TelephonyAccess
import helpers.SimInfoUtils
import model.MainViewModel
import model.StatusCallback

class MainActivity : AppCompatActivity() {

    /**
     * Both fields live for the whole process, not for one activity instance, so they outlast
     * screen rotations and are seen by other classes.
     */
    companion object {
        /**
         * Null until the first onCreate fills it; hasPermissions dereferences it with !!, so it
         * must not run before that.
         */
        var requiredPermissions: ArrayList<String>? = null
        /**
         * Set from the view model in onCreate and then passed into TelephonyAccess, so status
         * updates made during the connection job reach that view model.
         */
        var sharedStatus: StatusCallback? = null
    }

    // Khai báo launcher cho permissions
    val permissionLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results: Map<String, Boolean> ->
        results.forEach { (_, isGranted) ->
            if (!isGranted) {
                // Runs once for each denied entry, so denying three permissions calls this three
                // times with the same text.
                showSnackbar("Ứng dụng chưa được cấp quyền!", Snackbar.LENGTH_LONG)
            }
        }
    }

    /**
     * Assigned in onCreate; onOptionsItemSelected reads it, which is safe because menu callbacks
     * only come after onCreate.
     */
    lateinit var mainViewModel: MainViewModel
    /**
     * Created lazily, and only when the FirstConnect conditions hold; it stays null otherwise,
     * which is why onDestroy checks it.
     */
    var workManager: WorkManager? = null
    var adapter: SmsAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Luôn sử dụng chế độ sáng
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        // Khởi tạo danh sách quyền yêu cầu
        if (requiredPermissions == null) {
            // Filled only when empty, so later activity instances reuse the same list instead of
            // adding duplicate entries.
            requiredPermissions = ArrayList()
            requiredPermissions?.apply {
                add(Manifest.permission.SEND_SMS)
                add(Manifest.permission.READ_PHONE_STATE)
                add(Manifest.permission.ACCESS_NETWORK_STATE)
                add(Manifest.permission.INTERNET)
                add(Manifest.permission.WAKE_LOCK)

                // Chỉ thêm quyền ForegroundService nếu SDK >= 28 (Android 9)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // This permission was added in API 28; on older releases it is left out so it
                    // is neither checked nor requested.
                    add(Manifest.permission.FOREGROUND_SERVICE)
                }
            }
        }

        // Kiểm tra quyền, nếu chưa được cấp quyền thì hiện hộp thoại yêu cầu
        if (!hasPermissions(false)) {
            // The silent check is used here so that the dialog is the only prompt the user sees at
            // startup.
            AlertDialog.Builder(this).apply {
                setTitle(resources.getString(R.string.requirePermissionTitle))
                setMessage("Ứng dụng cần quyền để gửi tin nhắn và kết nối đến phần mềm SMS Pro trên máy tính")
                setPositiveButton("Cấp quyền") { _, _ ->
                    permissionLauncher.launch(requiredPermissions!!.toTypedArray())
                }
                // Dismissing the dialog without choosing closes the screen, since the app cannot
                // work without the permissions.
                setOnCancelListener { finish() }
            }.show()
        }

        // Cấu hình RecyclerView để hiển thị danh sách tin nhắn
        val recyclerView: RecyclerView = findViewById(R.id.recyclerview)
        adapter = SmsAdapter(this)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        //Lấy instance ViewModel
        mainViewModel =
            ViewModelProvider(this)[MainViewModel::class.java]

        // Gán callback trạng thái cho sendSmsService
        mainViewModel.sentMessages.observe(this) { messages -> adapter?.setMessages(messages) }
        // Must be assigned before the FirstConnect block below, which passes sharedStatus into
        // TelephonyAccess.
        sharedStatus = mainViewModel.statusCallback

        //Observer trạng thái dịch vụ
        val statusView = findViewById<TextView>(R.id.tvServiceStatus)
        val serviceButton = findViewById<ImageButton>(R.id.btnServiceStartStop)
        // A null value counts as stopped, so the status text and button are only activated once
        // the service reports true.
        SendSmsService.serviceRunning.observe(this@MainActivity) { running ->
            statusView.isActivated = running == true
            serviceButton.isActivated = running == true
        }

        // Sự kiện click cho btn start/stop service
        serviceButton.setOnClickListener {
            val serviceIntent = Intent(this, SendSmsService::class.java)
            if (SendSmsService.serviceRunning.value == true) {
                stopService(serviceIntent)
            } else if (hasPermissions(true) && hasSim()) {
                ContextCompat.startForegroundService(this, serviceIntent)
            }
        }

        //set Settings values lần đầu khởi chạy
        PreferenceManager.setDefaultValues(this, R.xml.root_preferences, false)

        // Khởi động FirstConnect nếu đủ điều kiện (đủ quyền, có sim, có internet)
        if (hasPermissions(false) && hasSim() && hasInternet(true)) {
            // Khởi tạo workmanager
            if (workManager == null) {workManager = WorkManager.getInstance(this)
                // Clears records of finished work, so old work states are not returned by later
                // queries.
                workManager!!.pruneWork()
            }

            val subscriptionManager = TelephonyAccess.getSubscriptionManager(this)
            val subInfoList = subscriptionManager.activeSubscriptionInfoList
            //Kiểm tra sim mới được cập nhật
            val simPrefs = getSharedPreferences("LASTSIMINFO", MODE_PRIVATE)
            val storedSimInfo = simPrefs.getString("SIMINFO", null)
            // No stored string means first launch: the current SIMs are saved without any
            // comparison.
            if (storedSimInfo == null) {
                // lưu trữ sim hoạt động lần khởi chạy đầu tiên
                SimInfoUtils.saveSimInfo(this, subInfoList)
            } else {
                // thông tin sim hiện tại
                val currentSimInfo = SimInfoUtils.toSimInfoString(subInfoList)
                // So sánh để xác định SIM có thay đổi hay không
                if (storedSimInfo != currentSimInfo) {
                    SimInfoUtils.saveSimInfo(this, subInfoList)
                    Log.d("ABC", "Sim đã cập nhật")
                }
            }
            //Kiểm tra có thể khởi chạy first connect hay không...
            if (SimInfoUtils.canConnect(this)) {
                //...nếu có thì khởi tạo giá trị cho connectInfo
                val telephonyAccess = TelephonyAccess(this, sharedStatus, subInfoList)
                val connectInfo = LoginInfo(this, telephonyAccess)
                // The worker reads this static field when it runs, so it must be set before the
                // request is enqueued below.
                FirstConnect.connectInfo = connectInfo
                // Khởi động firstConnect
                val constraintsBuilder = Constraints.Builder()
                constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED)
                val constraints = constraintsBuilder.build()
                val firstConnect = OneTimeWorkRequest.Builder(FirstConnect::class.java).apply {
                    setConstraints(constraints)
                    // This tag is how onDestroy finds the request and cancels it.
                    addTag("MainActivity")
                }.build()
                // The work ID exists once build() returns, so the observer can be attached before
                // enqueue and still sees every state change.
                workManager!!.getWorkInfoByIdLiveData(firstConnect.id)
                    .observe(this) { workInfo -> Log.d("ABC", workInfo?.state.toString()) }
                workManager!!.enqueue(firstConnect)
            }
        }
    }


    // Khởi tạo menu
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // Each branch tests the item id first, so the permission, SIM and internet checks only run
        // for their own item. For example, choosing testSmsMenu with no SIM fails here, matches
        // none of the later ids and ends in super.
        val intent: Intent = if (id == R.id.testSmsMenu && hasPermissions(true) && hasSim()) {
            Intent(this@MainActivity, SendSmsTestActivity::class.java)
        } else {
            if (id == R.id.ketNoiMenu && hasPermissions(true) && hasInternet(true)) {
                Intent(this@MainActivity, LoginActivity::class.java)
            } else {
                if (id == R.id.deleteList) {
                    if (mainViewModel.sentMessages != null && mainViewModel.sentMessages.value != null) {
                        if (mainViewModel.sentMessages.value!!.isNotEmpty()) {
                            AlertDialog.Builder(this).apply {
                                setTitle("Xóa lịch sử gửi tin nhắn")
                                setMessage("Xóa vĩnh viễn, không thể khôi phục. Xác nhận?")
                                setPositiveButton("Xóa") { _, _ -> MainViewModel.deleteAll() }
                                setNegativeButton("Không") { dialog, _ -> dialog.dismiss() }
                            }.show()
                        } else {
                            showSnackbar("Danh sách trống", Snackbar.LENGTH_SHORT)
                        }
                    }
                    // This item never starts an activity, so it returns directly and skips the
                    // startActivity call below.
                    return true
                } else if (id == R.id.contact) {
                    // ACTION_VIEW on a web URI is handled by whatever browser the system resolves.
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://contact.example"))

                } else if (id == R.id.settings) {
                    Intent(this@MainActivity, SettingsActivity::class.java)
                } else {
                    return super.onOptionsItemSelected(item)
                }
            }
        }
        // Reached only by the test, connect, contact and settings branches, each of which has set
        // intent.
        startActivity(intent)
        return true
    }

    // Kiểm tra quyền
    fun hasPermissions(required: Boolean): Boolean {
        // Duyệt permissions
        for (permission in requiredPermissions!!) {
            //Nếu thiếu quyền
            if (ContextCompat.checkSelfPermission(
                    this,
                    permission
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // Stops at the first missing permission, so at most one snackbar is shown even
                // when several permissions are missing.
                if (required) showSnackbar(
                    "Chưa cấp quyền",
                    Snackbar.LENGTH_LONG
                ) //required = false, mặc định ko hiển thị thông báo
                return false //Nếu ko có quyền thì thoát và return false
            }
        }
        return true
    }

    // ConnectivityManager dùng chung cho các lần kiểm tra
    var connectivityManager: ConnectivityManager? = null
    // Kiểm tra Internet
    fun hasInternet(required: Boolean): Boolean {
        //Từ Android 6 trở lên dùng NetworkCapabilities
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Looked up once and cached in the field for later calls.
            if (connectivityManager == null) {
                connectivityManager = getSystemService(ConnectivityManager::class.java)
            }
            val network = connectivityManager!!.activeNetwork
            if (network != null) {
                val networkCapabilities = connectivityManager!!.getNetworkCapabilities(network)
                // VALIDATED requires that the system confirmed real internet access on the
                // network. A network that only has the INTERNET capability, such as one behind a
                // captive portal, fails here.
                if (networkCapabilities != null && networkCapabilities.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_INTERNET
                    ) && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                ) {
                    return true
                }
            }
        } else {
            if (connectivityManager == null) {
                connectivityManager =
                    getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            }
            if (connectivityManager != null && connectivityManager!!.activeNetworkInfo != null) {
                // Older releases only offer the connected flag, which does not confirm that
                // internet is actually reachable.
                return connectivityManager!!.activeNetworkInfo!!.isConnected
            }
        }
        // Every path that does not return true falls through to here, including a missing network,
        // missing capabilities or no network info.
        if (required) showSnackbar("Chưa kết nối Internet ", Snackbar.LENGTH_LONG)
        return false
    }

    // Hàm kiểm tra sim đã gắn
    fun hasSim(): Boolean {
        var sims: List<SubscriptionInfo>
        try {
            val subscriptionManager = TelephonyAccess.getSubscriptionManager(this)
            sims = subscriptionManager.activeSubscriptionInfoList
            // Unlike the other checks, this one always shows its snackbar on failure, because it
            // takes no required flag.
            if (sims.isEmpty()) {
                showSnackbar("Chưa gắn sim",Snackbar.LENGTH_LONG)
                return false
            }
            return true
        } catch (e: Exception) {
            showSnackbar("Chưa gắn sim",Snackbar.LENGTH_LONG)
            Log.d("ABC", e.toString())
            return false
        }
    }

    // Hiện snackbar
    fun showSnackbar(message: String, duration: Int) {
        val view = findViewById<View>(R.id.coordinator)
        // The snackbar is built with a short duration and then given the caller's duration by
        // setDuration below.
        val snackbar = Snackbar.make(view,message,Snackbar.LENGTH_SHORT)
        // Reaches the content layout as the first child of the snackbar view so its message view
        // can be written directly.
        val customSnackBarView = (snackbar.view as ViewGroup).getChildAt(0) as SnackbarContentLayout

        // Update message
        customSnackBarView.messageView.text = message
        snackbar.setDuration(duration)
        snackbar.show()
    }

    // Shows a message; a positive duration counts as long, so every caller's text stays readable
    fun showMessage(message: String, duration: Int) {
        // Snackbar's built-in duration constants are zero or negative, so they pass through
        // unchanged; any positive custom duration in milliseconds is replaced by LENGTH_LONG.
        showSnackbar(message, if (duration > 0) Snackbar.LENGTH_LONG else duration)
    }

    //Hủy phần tử gắn tag main
    override fun onDestroy() {
        if (workManager != null) {
            // Cancels only the work tagged in onCreate; other work held by WorkManager keeps
            // running.
            workManager!!.cancelAllWorkByTag("MainActivity")
        }
        super.onDestroy()
    }
}
