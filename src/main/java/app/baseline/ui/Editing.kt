package app.baseline.ui

private enum class Editing { DAILY, RESULTS }
