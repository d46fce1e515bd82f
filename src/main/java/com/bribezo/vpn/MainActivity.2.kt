package com.bribezo.vpn

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Stateless: the caller owns connected, busy and status and must recompose with new values; taps
 * only reach onButtonClick.
 */
@Composable
fun UrbanVpnScreen(
    connected: Boolean,
    busy: Boolean,
    status: String,
    onButtonClick: () -> Unit
) {

    val background = Color(0xFF07090D)

    // connected wins over busy here, unlike the label below.
    val outerColor =
        if (connected) Color(0xFF173C29)
        else {
            if (busy) Color(0xFF292B35)
            else Color(0xFF151A22)
        }

    val innerColor =
        if (connected) Color(0xFF205D39)
        else {

            if (busy) Color(0xFF343844)
            else Color(0xFF202832)

        }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(background)
            .padding(horizontal = 30.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        Spacer(modifier = Modifier.height(55.dp))

        Text(
            text = "URBAN VPN",
            color = Color.White,
            fontSize = 32.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 2.sp
        )

        Text(
            text = "PRIVATE • FAST • SECURE",
            color = Color.Gray,
            fontSize = 13.sp,
            letterSpacing = 3.sp
        )

        // This and the weight spacer below split the leftover height equally, keeping the button
        // and status centred between the header and the location card. Modifier.weight only works
        // inside this Column's scope.
        Spacer(modifier = Modifier.weight(1f))

        Box(
            modifier = Modifier
                .size(230.dp)
                .clip(CircleShape)
                .background(outerColor)
                .clickable(enabled = !busy) {
                    onButtonClick()
                },

            contentAlignment = Alignment.Center
        ) {

            // 180dp inside 230dp leaves a 25dp outer ring on each side.
            Box(
                modifier = Modifier
                    .size(180.dp)
                    .clip(CircleShape)
                    .background(innerColor),

                contentAlignment = Alignment.Center
            ) {

                // busy is checked before connected, so connected plus busy shows PLEASE WAIT on
                // green rings.
                Text(

                    text =
                        if (busy) "PLEASE WAIT"
                        else if (connected) "DISCONNECT"
                        else "CONNECT",

                    color = Color.White,

                    fontSize =
                        if (busy) 16.sp
                        else 19.sp,

                    fontWeight = FontWeight.Bold
                )

            }

        }

        Spacer(modifier = Modifier.height(35.dp))

        // The status turns green only when connected; busy alone keeps it gray.
        Text(

            text = status,

            color =
                if (connected) Color(0xFF70D99B)
                else Color.Gray,

            fontSize = 16.sp,

            textAlign = TextAlign.Center
        )

        Spacer(modifier = Modifier.weight(1f))

        Column(

            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(25.dp))
                .background(Color(0xFF151820))
                .padding(24.dp),

            horizontalAlignment = Alignment.Start
        ) {

            Text(

                text = "VPN LOCATION",

                color = Color.Gray,

                fontSize = 12.sp
            )

            Spacer(modifier = Modifier.height(10.dp))

            // The location lines are fixed text and do not depend on any parameter.
            Text(

                text = "🇬🇧  United Kingdom",

                color = Color.White,

                fontSize = 21.sp,

                fontWeight = FontWeight.Bold
            )

            Text(

                text = "London • UK-01",

                color = Color.Gray,

                fontSize = 14.sp
            )

        }

        Spacer(modifier = Modifier.height(30.dp))

        Text(

            text = "No account • No ads • Free",

            modifier = Modifier.fillMaxWidth(),

            color = Color.Gray,

            fontSize = 12.sp,

            textAlign = TextAlign.Center
        )

        Spacer(modifier = Modifier.height(20.dp))

    }

}
