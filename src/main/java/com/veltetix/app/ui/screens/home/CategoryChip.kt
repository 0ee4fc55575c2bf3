/*
 * One home category tab: the numeric typeId to request and the label shown.
 */
package com.veltetix.app.ui.screens.home

data class CategoryChip(val typeId: Int, val name: String)
