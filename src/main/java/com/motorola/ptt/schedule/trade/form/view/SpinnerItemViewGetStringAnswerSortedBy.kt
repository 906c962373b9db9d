package com.motorola.ptt.schedule.trade.form.view

import com.motorola.ptt.schedule.trade.form.model.FormQuestionOption

class SpinnerItemViewGetStringAnswerSortedBy<T> : Comparator<T> {
    /**
     * T must be FormQuestionOption; a null order sorts before any other.
     */
    override fun compare(a: T, b: T) = compareValues(
        (a as FormQuestionOption).order,
        (b as FormQuestionOption).order
    )
}
