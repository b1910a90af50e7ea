'use strict';
// The screen's script: every action goes to the app through the ParallaxNative bridge, and the
// app answers through window.parallaxReply and DOM events.

const pending = new Map();
let nextId = 1;
let login = null;
let polling = false;
let selected = null;
let appsRequest = 0;

window.parallaxReply = (id, value) => {
  const resolve = pending.get(id);
  pending.delete(id);
  if (resolve) resolve(value);
};

function call(method, ...args) {
  return new Promise((resolve) => {
    const id = nextId++;
    pending.set(id, resolve);
    ParallaxNative.call(id, method, JSON.stringify(args));
  });
}

const $ = (id) => document.getElementById(id);

function show(id, value, error = false) {
  $(id).textContent = typeof value === 'string' ? value : JSON.stringify(value, null, 2);
  $(id).className = error ? 'error' : '';
}

// A failure object shows its error and stops the action.
function failed(out, value) {
  if (value && value.ok === false) {
    show(out, 'Ошибка: ' + value.error, true);
    return true;
  }
  return false;
}

function button(label, action) {
  const element = document.createElement('button');
  element.textContent = label;
  element.addEventListener('click', action);
  return element;
}

function on(id, action) {
  $(id).addEventListener('click', action);
}

async function refreshLogin() {
  const signedIn = await call('CabinetAuthenticated');
  $('login-state').textContent = signedIn ? 'Вы вошли в кабинет' : 'Вход не выполнен';
  if (!signedIn && !login) {
    const saved = await call('GetPendingTelegramLogin');
    if (saved && saved.ok) {
      login = saved.data;
      showLogin();
      poll();
    }
  }
}

function showLogin() {
  show('login-out', `Отправьте боту @${login.bot_username} команду /device ${login.token}`);
}

async function poll() {
  if (polling) return;
  polling = true;
  while (polling && login) {
    const reply = await call('CabinetPublicCall', '/cabinet/auth/deeplink/poll', { token: login.token });
    if (failed('login-out', reply)) break;
    if (!reply.pending) {
      show('login-out', 'Вход выполнен');
      login = null;
      await refreshLogin();
      await loadDevices();
      break;
    }
    await new Promise((resolve) => setTimeout(resolve, 2000));
  }
  polling = false;
}

on('login-start', async () => {
  const reply = await call('CabinetPublicCall', '/cabinet/auth/deeplink/request', {});
  if (failed('login-out', reply)) return;
  login = reply.data;
  showLogin();
  poll();
});
on('login-bot', () => {
  if (!login) return show('login-out', 'Сначала нажмите «Войти через Telegram»', true);
  const reply = JSON.parse(ParallaxNative.openExternal(login.deep_link || `https://t.me/${login.bot_username}?start=${login.token}`));
  failed('login-out', reply);
});
on('login-copy', () => {
  if (!login) return show('login-out', 'Сначала нажмите «Войти через Telegram»', true);
  ParallaxNative.copyTelegramLoginCommand('/device ' + login.token);
  show('login-out', 'Команда скопирована, отправьте её боту');
});
on('logout', async () => {
  const reply = await call('CabinetLogout');
  if (failed('login-out', reply)) return;
  show('login-out', 'Вы вышли из кабинета');
  await refreshLogin();
  await loadServers();
});

on('account-check', async () => {
  const reply = await call('CabinetCheckAccount');
  if (!failed('account-out', reply)) show('account-out', reply.data);
});

async function loadServers() {
  const snapshot = await call('GetStartupSnapshot');
  const last = await call('GetLastServer');
  selected = last && last.server ? last.server.id : selected;
  const list = $('server-list');
  list.replaceChildren();
  for (const subscription of snapshot.subscriptions || []) {
    for (const server of subscription.servers || []) {
      const item = document.createElement('li');
      const radio = document.createElement('input');
      radio.type = 'radio';
      radio.name = 'server';
      radio.checked = server.id === selected;
      radio.addEventListener('change', async () => {
        const reply = await call('SetLastServer', { id: server.id });
        if (!failed('servers-out', reply)) selected = server.id;
      });
      const result = document.createElement('span');
      const label = [server.name, server.serverDescription, server.transportDescription].filter(Boolean).join(' · ');
      item.append(radio, ` ${label} `, result,
        button('TCP', async () => ping(result, 'TcpPing', { id: server.id, address: server.probeHost, port: server.probePort })),
        button('Сайт', async () => ping(result, 'PingServer', { id: server.id })));
      list.append(item);
    }
  }
}

async function ping(result, method, request) {
  result.textContent = '…';
  const reply = await call(method, request);
  result.textContent = reply.ok ? `${reply.latencyMs} мс ` : reply.error + ' ';
}

on('sync', async () => {
  const reply = await call('CabinetSyncSubscriptions');
  if (!failed('servers-out', reply)) show('servers-out', `Подписок: ${reply.cabinet_count}`);
  await loadServers();
});
on('refresh-all', async () => {
  const reply = await call('ForceRefreshAllSubscriptions');
  if (!failed('servers-out', reply)) show('servers-out', `Обновлено подписок: ${reply.count}`);
  await loadServers();
});
on('connect', async () => {
  if (!selected) return show('servers-out', 'Выберите сервер', true);
  show('servers-out', 'Подключаем…');
  const reply = await call('ConnectParallax', { id: selected });
  if (!failed('servers-out', reply)) show('servers-out', 'Подключено');
});
on('disconnect', async () => {
  const reply = await call('DisconnectParallax');
  if (!failed('servers-out', reply)) show('servers-out', 'Отключено');
});
on('status', async () => showStatus(await call('GetConnectionStatus')));

function showStatus(status) {
  const names = { disconnected: 'Отключено', preparing: 'Подготовка', starting_core: 'Запуск', connected: 'Подключено', error: 'Ошибка' };
  $('vpn-status').textContent = (names[status.state] || status.state) + (status.error ? ': ' + status.error : '');
}

async function loadSettings() {
  const settings = await call('GetSettings');
  $('ping-target').value = settings.pingTestUrl === 'custom' ? 'custom' : 'https://cp.cloudflare.com/generate_204';
  $('ping-url').value = settings.pingCustomUrl || '';
  $('ping-method').value = settings.pingMethod || 'http-get';
  $('ping-timeout').value = settings.pingTimeoutSeconds || 6;
}

on('settings-save', async () => {
  const patch = { pingTestUrl: $('ping-target').value, pingMethod: $('ping-method').value, pingTimeoutSeconds: Number($('ping-timeout').value) };
  if ($('ping-url').value.trim()) patch.pingCustomUrl = $('ping-url').value;
  const reply = await call('SetSettings', patch);
  if (!failed('settings-out', reply)) show('settings-out', 'Сохранено');
});

async function loadDevices() {
  showDevices(await call('GetMobileDevice'));
}

function showDevices(device) {
  const list = $('device-list');
  list.replaceChildren();
  show('devices-out', `Роль этого устройства: ${device.role}`);
  for (const item of device.devices || []) {
    const row = document.createElement('li');
    row.append(`${item.name} · ${item.role}${item.current ? ' · это устройство' : ''} `,
      button('Сделать управляющим', () => deviceAction('SetMobileManager', item.id, true)),
      button('Снять права', () => deviceAction('SetMobileManager', item.id, false)),
      button('Удалить', () => deviceAction('RemoveMobileDevice', item.id)));
    list.append(row);
  }
}

async function deviceAction(method, ...args) {
  const reply = await call(method, ...args);
  failed('devices-out', reply);
}

on('devices-load', loadDevices);

for (const [id, method, argument] of [['update-check', 'CheckAppUpdate', true], ['update-download', 'DownloadAppUpdate'],
  ['update-cancel', 'CancelAppUpdate'], ['update-install', 'InstallAppUpdate']]) {
  on(id, async () => {
    const status = await call(method, ...(argument === undefined ? [] : [argument]));
    show('update-out', status.error ? 'Ошибка: ' + status.error : status, Boolean(status.error));
  });
}

on('apps-load', () => {
  appsRequest += 1;
  ParallaxNative.installedAppsWithSystemAsync('apps_' + appsRequest, $('apps-system').checked);
});

on('battery-open', async () => {
  const reply = await call('OpenBatterySettings');
  if (!failed('battery-out', reply)) show('battery-out', 'Настройки открыты');
});

window.addEventListener('vpnclient-native-status', (event) => showStatus(event.detail));
window.addEventListener('vpnclient-mobile-device', (event) => showDevices(event.detail));
window.addEventListener('background:subscription', (event) => {
  const detail = event.detail;
  show('servers-out', `Подписка ${detail.id}: ${detail.state}${detail.error ? ' — ' + detail.error : ''}`, Boolean(detail.error));
});
window.addEventListener('vpnclient-android-apps', (event) => {
  if (event.detail.requestId !== 'apps_' + appsRequest) return;
  if (event.detail.error) return show('apps-out', event.detail.error, true);
  $('app-list').replaceChildren(...event.detail.apps.map((app) => {
    const item = document.createElement('li');
    item.textContent = `${app.name} (${app.path})${app.isSystemApp ? ' · системное' : ''}`;
    return item;
  }));
});
window.addEventListener('vpnclient-native-resume', async () => showStatus(await call('GetConnectionStatus')));
// Escape (also the back key) stops waiting for the bot and clears the messages.
window.addEventListener('keydown', (event) => {
  if (event.key !== 'Escape') return;
  polling = false;
  for (const element of document.querySelectorAll('pre')) element.textContent = '';
});

(async () => {
  $('title').textContent = (await call('GetBranding')).name;
  await call('FrontendReady');
  await refreshLogin();
  await loadSettings();
  await loadServers();
  showStatus(await call('GetConnectionStatus'));
})();
