package com.dralato.app.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * First-start pager: a notice when the device lacks Wi-Fi Aware, the username page and the
 * permissions page. On a replay the existing username is shown read-only and kept.
 */
@Composable
fun OnboardingScreen(existingUsername: String?, onComplete: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val unsupported = !context.packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI_AWARE)
    val totalPages = if (unsupported) 3 else 2
    val pagerState = rememberPagerState(pageCount = { totalPages })
    val usernameState = remember { mutableStateOf(existingUsername ?: "") }
    val permissions = buildList {
        add(Manifest.permission.ACCESS_FINE_LOCATION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            add(Manifest.permission.NEARBY_WIFI_DEVICES)
            add(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }

    Surface(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize().padding(24.dp)) {
            HorizontalPager(state = pagerState, modifier = Modifier.weight(1f), userScrollEnabled = false) { page ->
                val pageIndex = if (unsupported) page else page + 1
                Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center) {
                    when (pageIndex) {
                        0 -> {
                            Text("WiFi Aware not supported", style = MaterialTheme.typography.headlineSmall)
                            DeviceUnsupportedPageContent(context)
                            Button(onClick = PagerNextAction(scope, pagerState), content = continueAnywayButtonLabel)
                        }
                        1 -> {
                            Text("Choose a username", style = MaterialTheme.typography.headlineSmall)
                            Spacer(Modifier.height(16.dp))
                            OutlinedTextField(
                                value = usernameState.value,
                                onValueChange = UsernameChangeAction(usernameState),
                                label = { Text("Username") },
                                singleLine = true,
                                readOnly = existingUsername != null,
                                modifier = Modifier.fillMaxWidth()
                            )
                        }
                        else -> {
                            Text("Permissions", style = MaterialTheme.typography.headlineSmall)
                            Spacer(Modifier.height(16.dp))
                            Text("Dralato finds nearby phones over Wi-Fi Aware, which needs location and nearby devices access, and shows new messages as notifications.")
                            Spacer(Modifier.height(16.dp))
                            Button(onClick = { permissionLauncher.launch(permissions.toTypedArray()) }) {
                                Text("Grant Permissions")
                            }
                        }
                    }
                }
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                if (pagerState.currentPage > 0) {
                    OutlinedButton(onClick = PagerPreviousAction(scope, pagerState)) { Text("Back") }
                } else {
                    Spacer(Modifier)
                }
                TextButton(
                    onClick = NextOrCompleteAction(pagerState, totalPages, scope, existingUsername, onComplete, usernameState)
                ) {
                    Text(if (pagerState.currentPage == totalPages - 1) "Finish" else "Next")
                }
            }
        }
    }
}
