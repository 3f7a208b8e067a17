/*
 * Holds the API base URL and a Koin module sharing one Gson instance.
 */
package com.garleria.vpn.di

import com.google.gson.Gson

import org.koin.dsl.module

const val API_ROOT = "https://api.service.example/"
val apiInjectionModule = module {
        single { Gson() }
}
