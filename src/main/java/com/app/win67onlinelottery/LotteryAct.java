package com.app.win67onlinelottery;

import androidx.appcompat.app.AppCompatActivity;

// A screen of the larger app that this code hands on to; only its start is part of this code.
public class LotteryAct extends AppCompatActivity {
}
