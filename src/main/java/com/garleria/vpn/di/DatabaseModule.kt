/*
 * Koin module that builds the single AppDatabase eagerly when Koin starts.
 */
package com.garleria.vpn.di

import androidx.room.Room

import com.garleria.vpn.database.AppDatabase

import org.koin.dsl.module

val databaseModule = module {
        single(createdAtStart = true) {
                // get() supplies the Context; queries may run on the main thread.
                Room.databaseBuilder(get(), AppDatabase::class.java, "vpnapp_db")
                        .fallbackToDestructiveMigration()
                        .allowMainThreadQueries()
                        .build()

        }
}
