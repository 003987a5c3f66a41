package com.selrefen.pokercalc.ui.board
