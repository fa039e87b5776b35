// Связь страницы с Java (Bridge.java) и общие помощники для остальных скриптов.
const $ = id => document.getElementById(id);
const launchListeners = [];

// Вызов действия Bridge: ответ — разобранный JSON, отказ — Error с текстом от Java.
function call(action, params = {}) {
  return new Promise((resolve, reject) => {
    if (!window.cefQuery) return reject(new Error('Нет связи с лаунчером'));
    window.cefQuery({
      request: JSON.stringify({action, params}),
      onSuccess: r => { try { resolve(JSON.parse(r)); } catch (e) { reject(new Error('Неверный ответ: ' + r)); } },
      onFailure: (code, msg) => reject(new Error(msg || 'Ошибка ' + code))
    });
  });
}

// События запуска от Java (window.onLaunchEvent) раздаются подписчикам.
function addLaunchListener(fn) { launchListeners.push(fn); }
window.onLaunchEvent = ev => launchListeners.forEach(fn => fn(ev));

// События страницы: ready (соединение есть), login, logout.
const emit = (name, detail) => document.dispatchEvent(new CustomEvent(name, {detail}));
const on = (name, fn) => document.addEventListener(name, e => fn(e.detail));

function say(id, text, err) { const e = $(id); e.textContent = text; e.classList.toggle('err', !!err); }

// Вызов с выводом в строку статуса id; при ошибке там её текст и результат null.
async function act(id, action, params, okText) {
  say(id, 'Выполняется…');
  try { const r = await call(action, params); say(id, okText ?? 'Готово'); return r; }
  catch (e) { say(id, e.message, true); return null; }
}

function el(tag, props = {}, ...kids) { const e = Object.assign(document.createElement(tag), props); e.append(...kids); return e; }
const skinImg = url => el('img', {className: 'skin', src: url, alt: ''});
const fmtDate = s => { const d = new Date(s); return !s ? '—' : isNaN(d) ? s : d.toLocaleString('ru-RU'); };

// Опасные кнопки срабатывают со второго нажатия.
function confirmClick(btn, fn) {
  const text = btn.textContent;
  btn.onclick = () => {
    if (btn.dataset.armed) { delete btn.dataset.armed; btn.textContent = text; return fn(); }
    btn.dataset.armed = 1; btn.textContent = 'Точно? Нажмите ещё раз';
    setTimeout(() => { delete btn.dataset.armed; btn.textContent = text; }, 3000);
  };
}

function applyScale(s) { if (s > 0) document.documentElement.style.zoom = s; }
applyScale(parseFloat(new URLSearchParams(location.search).get('uiScale')) || 1);

// Окно без рамки: перетаскивание за полосу, свернуть, закрыть.
let drag = null;
$('drag').onmousedown = e => { if (e.button === 0) drag = {x: e.screenX, y: e.screenY}; };
addEventListener('mouseup', () => { drag = null; });
addEventListener('mousemove', e => {
  if (!drag) return;
  const dx = e.screenX - drag.x, dy = e.screenY - drag.y;
  if (!dx && !dy) return;
  drag = {x: e.screenX, y: e.screenY};
  call('moveWindowBy', {dx, dy}).catch(err => say('winSt', err.message, true));
});
$('minBtn').onclick = () => act('winSt', 'minimizeWindow', {}, '');
$('closeBtn').onclick = () => act('winSt', 'closeWindow', {}, 'Закрывается…');

// Внешние ссылки открываются в системном браузере.
document.addEventListener('click', e => {
  const a = e.target.closest('a[href]');
  if (!a) return;
  e.preventDefault();
  act('winSt', 'openExternal', {url: a.href}, 'Ссылка открыта в браузере');
});
