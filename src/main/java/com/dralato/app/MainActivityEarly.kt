package com.dralato.app

/**
 * MainActivity as the back end needs it until the UI compiles: the services and notifications only name the class.
 * Delete this file when MainActivity.kt (which holds the whole activity) leaves not-yet-built.txt.
 */
class MainActivity : androidx.fragment.app.FragmentActivity()
