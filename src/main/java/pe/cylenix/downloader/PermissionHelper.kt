/*
 * Decides which runtime storage permissions the hosting activity needs, checks them, asks for them
 * and handles the answer. getRequiredPermissions drives the rest. On Android 10 and later, and
 * below Android 6, it returns an empty array, so hasAllPermissions is true and requestPermissions
 * does nothing. The activity must forward its permission result to onRequestPermissionsResult.
 * When the user denies a request, a dialog offers the app's settings screen.
 */
package pe.cylenix.downloader

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Helper para manejar permisos de almacenamiento
 */
class PermissionHelper(private val activity: MainActivity) {
    
    companion object {
        /**
         * Tags requests made here so that onRequestPermissionsResult can tell them apart from the
         * activity's other requests.
         */
        const val REQUEST_CODE_PERMISSIONS = 1001
    }
    
    /**
     * Obtiene los permisos necesarios según la versión de Android
     */
    fun getRequiredPermissions(): Array<String> {
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                // Android 10+ usa MediaStore, no necesita permisos
                arrayOf()
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> {
                // Android 6-9 necesitan WRITE_EXTERNAL_STORAGE
                arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            }
            else -> {
                arrayOf()
            }
        }
    }
    
    /**
     * Verifica si todos los permisos están concedidos
     */
    fun hasAllPermissions(): Boolean {
        val permissions = getRequiredPermissions()
        // all on an empty array is true, so versions needing no permissions always pass.
        return permissions.all { permission ->
            ContextCompat.checkSelfPermission(
                activity,
                permission
            ) == PackageManager.PERMISSION_GRANTED
        }
    }
    
    /**
     * Solicita los permisos necesarios
     */
    fun requestPermissions() {
        val permissions = getRequiredPermissions()
        // The request is skipped when nothing is needed, so the system shows no empty prompt.
        if (permissions.isNotEmpty()) {
            ActivityCompat.requestPermissions(
                activity,
                permissions,
                REQUEST_CODE_PERMISSIONS
            )
        }
    }
    
    /**
     * Maneja el resultado de la solicitud de permisos
     */
    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ): Boolean {
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            // An empty grantResults, as when a request is interrupted, counts as not granted and
            // shows the dialog.
            val allGranted = grantResults.isNotEmpty() && 
                grantResults.all { it == PackageManager.PERMISSION_GRANTED }
            
            if (!allGranted) {
                // Mostrar diálogo explicando por qué se necesitan
                showPermissionDeniedDialog()
            }
            // Returns true when this class handled the code, and false so the activity can handle
            // other codes itself.
            return true
        }
        return false
    }
    
    private fun showPermissionDeniedDialog() {
        androidx.appcompat.app.AlertDialog.Builder(activity)
            .setTitle("Permisos necesarios")
            .setMessage("Para guardar videos en tu galería, necesitamos acceso al almacenamiento.")
            .setPositiveButton("Configuración") { _, _ ->
                // Abrir configuración de la app
                openAppSettings()
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }
    
    private fun openAppSettings() {
        val intent = android.content.Intent(
            android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        ).apply {
            // A "package:" URI with this app's name opens its own details page in system settings.
            data = android.net.Uri.fromParts("package", activity.packageName, null)
        }
        activity.startActivity(intent)
    }
}
