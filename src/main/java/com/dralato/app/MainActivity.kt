package com.dralato.app

class MainActivity : androidx.fragment.app.FragmentActivity()
