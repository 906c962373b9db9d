/*
 * The kinds of answer a form question asks for.
 */
package com.motorola.ptt.schedule.trade.form.model

enum class FormQuestionType {
    TIME,
    LIST,
    IMAGE,
    PHOTO,
    BARCODE
}
