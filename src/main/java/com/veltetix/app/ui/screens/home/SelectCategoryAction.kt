package com.veltetix.app.ui.screens.home

/**
 * Forwards the selected category typeId unchanged to the view model's selectCategory.
 */
private class SelectCategoryAction(private val viewModel: HomeViewModel) : (Int) -> Unit { override fun invoke(typeId: Int) = viewModel.selectCategory(typeId) }
